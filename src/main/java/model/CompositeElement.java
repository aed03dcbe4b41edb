package model;

import java.util.ArrayList;

// Circuit element made up of child elements.
public abstract
class CompositeElement
  extends CircuitElement
{
  /**
   * Most delegating methods read element 0, so at least one child must exist before they are
   * called.
   */
  protected final ArrayList children = new ArrayList(1);

  public
  CompositeElement(final Enum kind)
  {
    super(kind, 0);
  }

  @Override
  final
  public void refresh()
  {
    for (Object obj : children) {
      ((CircuitElement) obj).refresh();
    }
  }

  @Override
  final
  public Component findProperty(String label, boolean global)
  {
    // Composites expose no properties of their own.
    return null;
  }

  @Override
  final
  public Object asType(Class type)
  {
    Object worker = null;
    // Returns this first, otherwise the first child of the requested type, or null.
    if (type.isInstance(this)) {
      worker = this;
    } else {
      for (Object kid : children) {
        final CircuitElement element = (CircuitElement) kid;
        if (type.isInstance(element)) {
          worker = element;
          break;
        }
      }
    }
    return worker;
  }

  @Override
  final
  public String labelFor(final int index)
  {
    return ((CircuitElement) children.get(0)).labelFor(index);
  }

  @Override
  public final int childCount()
  {
    return ((CircuitElement) children.get(0)).childCount();
  }

  @Override
  public void setValue(final String label, final double baseValue)
  {
    // not used by composite elements but has to be implemented by the abstract base class
  }

  @Override
  public void setSweep(String label, double orig, double[] first, double[] next, double[] last)
  {
    // not used by composite elements but has to be implemented by the abstract base class
  }

  @Override
  final
  public void setStage(final int level)
  {
    ((CircuitElement) children.get(0)).setStage(level);
  }

  @Override
  final
  public void sweepAll(final double[] first, final double[] next, final double[] last) {}

  // Index 0 and below is this element, higher indices are the children:
  public final
  CircuitElement childAt(final int idx)
  {
    final CircuitElement part;
    // Index 0 and negative indices both return this, so child n sits at index n + 1.
    if (idx <= 0) {
      part = this;
    } else {
      part = (CircuitElement) children.get(idx - 1);
    }
    return part;
  }

  public final
  int childListSize()
  {
    return children.size();
  }

  @Override
  public void cancel()
  {
    for (Object child : children) {
      ((CircuitElement) child).cancel();
    }
  }
}
