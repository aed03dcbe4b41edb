package model;

import java.util.ArrayList;
import java.util.Map;

/**
 * Class ProxyBoard is a composite element that wraps a single child element and delegates to it.
 *
 */
public final class ProxyBoard extends CompositeElement {

    // constructor

    /**
     * Creates a new proxy for the specified child element.
     * @param element The child element.
     */
    public ProxyBoard(CircuitElement element) {
        super(element.kind); // the same element kind as child
        children.add(element);
        // The child's properties are copied into this proxy at construction; later changes to the
        // child's set are not reflected here.
        getPropertySet().putAll(element.getPropertySet()); // setup property
    }


    @Override
    public ArrayList listProperties(boolean deep) {
        // Returns empty lists so that the wrapped child's properties and children are not exposed
        // through the proxy.
        return new ArrayList(0);
    }

    @Override
    public ArrayList listChildren(boolean deep) {
        return new ArrayList(0);
    }

    /**
     * Does nothing for the proxy board.
     */
    @Override
    public final void computeAll(double[] computeCoords, double[] computeOffsets, double[] computeFglCount) {
    }

    /**
     * Relies on the single child added in the constructor, at index 0.
     */
    @Override
    public final void loadProperties(ParamMap operatingPoint) throws CalcException {
        ((CircuitElement) children.get(0)).loadProperties(operatingPoint);
    }

    @Override
    public final float[][] getPoints() {
        return ((CircuitElement) children.get(0)).getPoints();
    }

    @Override
    public final ArrayList listElements(boolean deep) {
        return ((CircuitElement) children.get(0)).listElements(deep);
    }

    @Override
    public final Map mapValues(Object key, Object value) {
        return ((CircuitElement) children.get(0)).mapValues(key, value);
    }
}
