/*
 * Designs a passive LC high-pass ladder filter, then draws and simulates it. loadProperties reads
 * the user settings, checks them and sizes the value arrays. computeAll gets normalised prototype
 * values from EllipticCoefficients and scales them to farads and henries for the corner frequency
 * and terminating resistance. Each element keeps a nominal design value and a working copy, which
 * setSweep and sweepAll may move. getCircuit turns the working copies into a netlist for a gain
 * sweep, and listChildren draws a schematic for the chosen topology. loadProperties must run
 * before the other calls, because only it allocates the arrays.
 */
package app.filter;

import app.stamp.Capacitor;
import app.stamp.Element;
import app.stamp.Ground;
import app.stamp.Inductor;
import app.stamp.Resistor;
import app.stamp.Voltmeter;
import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.CompositeShape;
import drawing.Junction;
import drawing.Line;
import drawing.Shape;
import drawing.TextLabel;
import model.CalcException;
import model.CircuitElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.ParamMap;
import model.Simulation;
import model.UnitFormatter;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Every element value lives in two parallel arrays per kind: the nominal* arrays hold the design
 * result, and the *Values arrays hold the values that are displayed and simulated.
 */
final class HighpassLcCircuit extends CircuitElement implements Simulation {
    private double ripple;
    /**
     * Stored in hertz: loadProperties multiplies the entered "F" value by 1e6, so an entry of 1
     * becomes 1 MHz.
     */
    private double cornerFreq;
    private double sourceRes;
    private double loadRes;
    private FilterResponse approximation;
    private int order;
    /**
     * Chooses whether the ladder starts with a series capacitor or a shunt inductor, and whether
     * it is drawn single-ended or balanced.
     */
    private Topology topology;
    /**
     * Sized in loadProperties to hold one entry per capacitor, in ladder order, so index 0 is C1.
     */
    private double nominalCaps[];
    /**
     * Working capacitor values, initially equal to nominalCaps. setSweep and sweepAll may replace
     * them, and getCircuit reads them.
     */
    private double capValues[];
    private double nominalInds[];
    private double indValues[];

    /**
     * Each constant's display text is loaded from a string resource when the enum initialises.
     * toString returns that text, so the choice list for property "I" shows it.
     */
    enum Topology {
        SeriesSingleEnded(R.string.FltInSeriesSE),
        ShuntSingleEnded(R.string.FltInShuntSE),
        SeriesBalanced(R.string.FltInSeriesBal),
        ShuntBalanced(R.string.FltInShuntBal);
        private final String label;
        Topology(int l){label=TheApp.loadString(l);}
        public final String toString(){return label;}
    }

    /**
     * Creates new high pass LC filter.
     */
    HighpassLcCircuit(int t) {
        super(FilterType.HighpassLC,t);
        ripple = 0.0;
        cornerFreq = 0.0;
        sourceRes = 0.0;
        loadRes = 0.0;
        approximation = FilterResponse.Butterworth;
        topology = Topology.SeriesSingleEnded;
        order = 0;
        // The keys registered here ("F", "RdB", "O", "R", "S", "T", "I") are the same ones
        // loadProperties reads back, so renaming one means changing both places.
        AbstractMap<String,Message> s = getPropertySet();
        // The 1e-6 to 1e4 range is in the entered unit, which becomes 1 Hz to 10 GHz once
        // loadProperties applies its 1e6 factor.
        s.put("F",new Message(3, R.string.FltInCornerFreqM,"1",1e-6,1e4));
        s.put("RdB",new Message(3, R.string.FltInRipple,"1",1e-3,3.0));
        // Filter order is offered as 1 to 10, default 5, and sets how many capacitors and
        // inductors the ladder has.
        s.put("O",new Message(5, R.string.FltInOrder,5,new Integer[]{1,2,3,4,5,6,7,8,9,10}));
        s.put("R",new Message(5, R.string.ImpMatchInType, approximation, FilterResponse.values()));
        // Source resistance may be 0, unlike the termination in "T", so scaleElements and the
        // checks must cope with an ideal source.
        s.put("S",new Message(3, R.string.FltInRsrcRterm,"50",0,1e6));
        s.put("T",new Message(3, R.string.FltInRterm,"50",1.0,1e6));
        s.put("I",new Message(5, R.string.ImpMatchInImplementation, topology, Topology.values()));
    }
    
    /**
     * Scales normalised element values using real (non-normalised) corner frequency.
     * @param e Array of normalised element values.
     */
    private void scaleElements(double e[]) {
        double r,g,s;
        int i,j;
        
        // g is 1/ω at the corner frequency. Each element becomes R·g/e for an inductor or g/(R·e)
        // for a capacitor, which is the low-pass-to-high-pass swap of the prototype values.
        g = 1.0/(cornerFreq*2.0*Math.PI);
        switch(topology) {
            case ShuntSingleEnded:
            case ShuntBalanced:
                // Shunt ladders normalise to the larger of the two terminations.
                r = Math.max(sourceRes,loadRes);            
                s = 1.0/(r*g);
                // Even prototype indices become shunt inductors, so e[0], e[2], … fill L1, L2, ….
                // Odd indices become series capacitors. Each array gets exactly as many entries as
                // loadProperties allocated for it.
                for (i = 0, j = 0; i < order; i += 2, j += 1)
                    indValues[j] = nominalInds[j] = 1.0/(e[i]*s);
                s = r/g;
                for (i = 1, j = 0; i < order; i += 2, j += 1)
                    capValues[j] = nominalCaps[j] = 1.0/(e[i]*s);
                break;

            case SeriesSingleEnded:
            case SeriesBalanced:
                // Series ladders normalise to the smaller termination, or to the load alone when
                // the source resistance is zero.
                r = sourceRes > 0.0 ? Math.min(sourceRes,loadRes) : loadRes;            
                s = r/g;
                // Example with a series layout, fc = 1 MHz and r = 50 Ω: g ≈ 1.5915e-7. A
                // prototype e[0] = 1 gives C1 = g/(r·e) ≈ 3.18 nF, and e[1] = 2 gives L1 = r·g/e ≈
                // 3.98 µH.
                for (i = 0, j = 0; i < order; i += 2, j += 1)
                    capValues[j] = nominalCaps[j] = 1.0/(e[i]*s);
                s = 1.0/(r*g);
                for (i = 1, j = 0; i < order; i += 2, j += 1)
                    indValues[j] = nominalInds[j] = 1.0/(e[i]*s);
                break;
        }
    }

    /**
     * Builds schematic layout for default topology.
     * @return List of shapes.
     */
    static ArrayList buildDefaultLayout() {
        // A fixed third-order series picture (Rs, C1 to C3, L1, L2, Rt) that does not depend on
        // the instance's order or topology, which is why the method can be static.
        ArrayList<Shape> shapes = new ArrayList<>();
        shapes.add(new CompositeShape(50,75,Shape.resistorHorizontal,"Rs",20,-20,20,-20));
        shapes.add(new CompositeShape(450,75,Shape.resistorHorizontal,"Rt",20,-20,20,-20));
        shapes.add(new CompositeShape(75,150,Shape.capacitorHorizontal,"C1",0,30,0,30));
        shapes.add(new CompositeShape(225,150,Shape.capacitorHorizontal,"C2",0,30,0,30));
        shapes.add(new CompositeShape(375,150,Shape.capacitorHorizontal,"C3",0,30,0,30));
        shapes.add(new CompositeShape(175,125,Shape.inductorHorizontal,"L1",25,-50,25,-50));
        shapes.add(new CompositeShape(325,125,Shape.inductorHorizontal,"L2",25,-50,25,-50));
        shapes.add(new CompositeShape(50,0,Shape.ground));
        shapes.add(new CompositeShape(175,0,Shape.ground));
        shapes.add(new CompositeShape(325,0,Shape.ground));
        shapes.add(new CompositeShape(450,0,Shape.ground));
        shapes.add(new Line(new float[]{50,50},new float[]{100,150}));
        shapes.add(new Line(new float[]{425,450,450},new float[]{150,150,100}));
        shapes.add(new Line(new float[]{125,200},new float[]{150,150}));
        shapes.add(new Line(new float[]{275,350},new float[]{150,150}));
        shapes.add(new Junction(175,150));
        shapes.add(new Junction(325,150));
        return shapes;
    }
    
    /**
     * Builds schematic layout for series balanced topology.
     * @return List of shapes.
     */
    private ArrayList buildSeriesBalancedLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        int i,k;
        float j;

        // All the topology layouts place the input label at x = 0. The balanced ones drop it lower
        // because they also draw a mirrored rail at y = -150.
        shapes.add(new TextLabel("I",0,-200));
        shapes.add(new Line(new float[]{0,50},new float[]{150,150}));
        shapes.add(new Line(new float[]{0,50},new float[]{-150,-150}));

        // j is the x position of the current section's capacitor, and each capacitor/inductor pair
        // takes 150 units. The shunt inductor sits 100 to the right of its capacitor, on the node
        // joining it to the next section.
        for (i=0,k=(order>>>1),j=75; i < k; i++,j+=150) {
            shapes.add(new CompositeShape(j,150,Shape.capacitorHorizontal,"C"+(i+1),0,30,0,-45));
            shapes.add(new CompositeShape(j,-150,Shape.capacitorHorizontal,"C"+(i+1),0,30,0,-45));
            shapes.add(new CompositeShape(j+100,50,Shape.inductorHorizontal,"L"+(i+1),20,-50,20,-75));
            shapes.add(new Line(new float[]{j+100-50,j+100+25},new float[]{150,150}));
            shapes.add(new Line(new float[]{j+100-50,j+100+25},new float[]{-150,-150}));
            shapes.add(new Line(new float[]{j+100,j+100},new float[]{75,150}));
            shapes.add(new Line(new float[]{j+100,j+100},new float[]{-75,-150}));
            shapes.add(new Junction(j+100,150));
            shapes.add(new Junction(j+100,-150));
        }

        // An odd order ends with one more series capacitor. An even order ends on a shunt
        // inductor, so only a wire leads to the output.
        if ((order & 1) != 0) {
            shapes.add(new CompositeShape(j,150,Shape.capacitorHorizontal,"C"+(i+1),0,30,0,-45));
            shapes.add(new CompositeShape(j,-150,Shape.capacitorHorizontal,"C"+(i+1),0,30,0,-45));
            shapes.add(new Line(new float[]{j+50,j+100},new float[]{150,150}));
            shapes.add(new Line(new float[]{j+50,j+100},new float[]{-150,-150}));
        } else {
            // After the loop j has already moved on by 150, so j-25 starts the wire just right of
            // the last inductor's junction at the previous j+100.
            shapes.add(new Line(new float[]{j-25,j-25+100},new float[]{150,150}));
            shapes.add(new Line(new float[]{j-25,j-25+100},new float[]{-150,-150}));            
        }
        
        return shapes;        
    }
    
    /**
     * Builds schematic layout for series single-ended topology.
     * @return List of shapes.
     */
    private ArrayList buildSeriesSingleLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        int i,k;
        float j;

        shapes.add(new TextLabel("I",0,-75));
        shapes.add(new Line(new float[]{0,50},new float[]{150,150}));

        // Same stepping as the balanced series layout, but with a single rail at y = 150 and a
        // ground under each shunt inductor.
        for (i=0,k=(order>>>1),j=75; i < k; i++,j+=150) {
            shapes.add(new CompositeShape(j,150,Shape.capacitorHorizontal,"C"+(i+1),0,30,0,-45));
            shapes.add(new CompositeShape(j+100,125,Shape.inductorHorizontal,"L"+(i+1),20,-50,20,-75));
            shapes.add(new CompositeShape(j+100,0,Shape.ground));
            shapes.add(new Line(new float[]{j+100-50,j+100+25},new float[]{150,150}));
            shapes.add(new Junction(j+100,150));
        }

        if ((order & 1) != 0) {
            shapes.add(new CompositeShape(j,150,Shape.capacitorHorizontal,"C"+(i+1),0,30,0,-45));
            shapes.add(new Line(new float[]{j+50,j+100},new float[]{150,150}));
        } else {
            shapes.add(new Line(new float[]{j-25,j-25+100},new float[]{150,150}));
        }
        
        return shapes;        
    }
    
    /**
     * Builds schematic layout for shunt balanced topology.
     * @return List of shapes.
     */
    private ArrayList buildShuntBalancedLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        int i,k;
        float j;

        shapes.add(new TextLabel("I",0,-200));

        // Shunt layouts start with the inductor at x = 50 and put each capacitor 50 to its right,
        // so the pair order is the reverse of the series layouts.
        for (i=0,k=(order>>>1),j=50; i < k; i++,j+=150) {
            shapes.add(new CompositeShape(j,50,Shape.inductorHorizontal,"L"+(i+1),20,-50,20,-75));
            shapes.add(new CompositeShape(j+50,150,Shape.capacitorHorizontal,"C"+(i+1),0,30,0,-45));
            shapes.add(new CompositeShape(j+50,-150,Shape.capacitorHorizontal,"C"+(i+1),0,30,0,-45));
            shapes.add(new Line(new float[]{j-50,j+25},new float[]{150,150}));
            shapes.add(new Line(new float[]{j-50,j+25},new float[]{-150,-150}));
            shapes.add(new Line(new float[]{j,j},new float[]{75,150}));
            shapes.add(new Line(new float[]{j,j},new float[]{-75,-150}));
            shapes.add(new Junction(j,150));
            shapes.add(new Junction(j,-150));
        }

        // An odd order adds a final shunt inductor with its own junction, and an even order just
        // runs a wire out from the last capacitor.
        if ((order & 1) != 0) {
            shapes.add(new CompositeShape(j,50,Shape.inductorHorizontal,"L"+(i+1),20,-50,20,-75));
            shapes.add(new Line(new float[]{j-50,j+100},new float[]{150,150}));
            shapes.add(new Line(new float[]{j-50,j+100},new float[]{-150,-150}));
            shapes.add(new Line(new float[]{j,j},new float[]{75,150}));
            shapes.add(new Line(new float[]{j,j},new float[]{-75,-150}));
            shapes.add(new Junction(j,150));
            shapes.add(new Junction(j,-150));
        } else {
            shapes.add(new Line(new float[]{j-50,j},new float[]{150,150}));
            shapes.add(new Line(new float[]{j-50,j},new float[]{-150,-150}));
        }
        
        return shapes;        
    }
    
    /**
     * Builds schematic layout for shunt single-ended topology.
     * @return List of shapes.
     */
    private ArrayList buildShuntSingleLayout() {
        ArrayList<Shape> shapes = new ArrayList<>();
        int i,k;
        float j;

        shapes.add(new TextLabel("I",0,-75));

        // Single-ended shunt layout: the same stepping as the balanced one, with a ground symbol
        // under each inductor instead of a mirrored lower rail.
        for (i=0,k=(order>>>1),j=50; i < k; i++,j+=150) {
            shapes.add(new CompositeShape(j,125,Shape.inductorHorizontal,"L"+(i+1),20,-50,20,-75));
            shapes.add(new CompositeShape(j+50,150,Shape.capacitorHorizontal,"C"+(i+1),0,30,0,-45));
            shapes.add(new CompositeShape(j,0,Shape.ground));
            shapes.add(new Line(new float[]{j-50,j+25},new float[]{150,150}));
            shapes.add(new Junction(j,150));
        }

        if ((order & 1) != 0) {
            shapes.add(new CompositeShape(j,125,Shape.inductorHorizontal,"L"+(i+1),20,-50,20,-75));
            shapes.add(new CompositeShape(j,0,Shape.ground));
            shapes.add(new Line(new float[]{j-50,j+100},new float[]{150,150}));
            shapes.add(new Junction(j,150));
        } else {
            shapes.add(new Line(new float[]{j-50,j},new float[]{150,150}));
        }
        
        return shapes;        
    }

    /**
     * Checks if element values have been calculated.
     * @return True if no problems found.
     */
    private boolean hasPositiveValues() {
        int i;
        
        // computeAll writes -1 into every slot when the design fails, so any non-positive entry
        // means there is no usable solution. An empty array passes.
        for (i = 0; i < nominalCaps.length; i++)
            if (nominalCaps[i] <= 0.0)
                return false;
        for (i = 0; i < nominalInds.length; i++)
            if (nominalInds[i] <= 0.0)
                return false;
        return true;
    }
    
    @Override
    public final Sweep getCircuit() {
        int i,j,k;
        double capScale;
        ArrayList<Element> elements;

        // Without a valid design, an empty sweep is returned rather than a netlist.
        if (hasPositiveValues()) {
            elements = new ArrayList<>();

            // Node 1 is ground, as the Ground element added near the end shows. The sweep source
            // drives node 2, and the source resistor leads to node 3, the first ladder node.
            elements.add(new app.stamp.Sweep().setNode(0, 1).setNode(1, 2));
            j = 3;
            elements.add(Resistor.ofResistance(sourceRes).setNode(0, 2).setNode(1, j));

            // Balanced capacitor values were doubled per leg; simulate the single-ended equivalent.
            switch(topology) {
                case SeriesBalanced:
                case ShuntBalanced:
                    capScale = 0.5;
                    break;
                default:
                    capScale = 1.0;
                    break;
            }
            
            switch(topology) {
                case ShuntSingleEnded:
                case ShuntBalanced:
                    // Each shunt section adds an inductor from node j to ground and a series
                    // capacitor from j to j+1, then moves j on. For order 3 this gives L1 at 3, C1
                    // from 3 to 4, and L2 at 4.
                    for (i = 0, k = (order >>> 1); i < k; i++) {
                        elements.add(Inductor.ofInductance(indValues[i]).setNode(0, 1).setNode(1, j));
                        elements.add(Capacitor.create(capValues[i]*capScale).setNode(0, j).setNode(1, j+1));
                        j++;
                    }
                    // Odd orders have one inductor more than there are capacitors, and it closes
                    // the ladder at the last node.
                    if (i < indValues.length)
                        elements.add(Inductor.ofInductance(indValues[i]).setNode(0, 1).setNode(1, j));
                    break;
                    
                case SeriesSingleEnded:
                case SeriesBalanced:
                    // Series sections add the capacitor first, then advance j, then hang the
                    // inductor on the new node. For order 3: C1 from 3 to 4, L1 at 4, and then C2
                    // from 4 to 5 below.
                    for (i = 0, k = (order >>> 1); i < k; i++) {
                        elements.add(Capacitor.create(capValues[i]*capScale).setNode(0, j).setNode(1, j+1));
                        j++;
                        elements.add(Inductor.ofInductance(indValues[i]).setNode(0, 1).setNode(1, j));
                    }
                    if (i < capValues.length) {
                        elements.add(Capacitor.create(capScale*capValues[i]).setNode(0, j).setNode(1, j+1));
                        j++;
                    }
                    break;
            }
            
            // The termination and the voltmeter both sit on the final ladder node j, so the sweep
            // measures gain across the load.
            elements.add(Resistor.ofResistance(loadRes).setNode(0, 1).setNode(1, j));
            elements.add(new Ground().setNode(0, 1));
            elements.add(new Voltmeter().setNode(0, 1).setNode(1, j));
            return Sweep.createGainSweep(elements,cornerFreq);
        } else
            return Sweep.createEmpty();
    }

    @Override
    public final Component findProperty(String name, boolean increment) {
        int i;

        // "C1" maps to index 0. Names whose suffix is not a number, or whose index is past the
        // array, fall through to null.
        if (name.startsWith("C"))
            try {
                i = Integer.parseInt(name.substring(1))-1;
                if (i < nominalCaps.length)
                    return new Component(this,name,4,nominalCaps[i],capValues[i]);
            } catch (NumberFormatException e) {
            }
        else
            if (name.startsWith("L"))
                try {
                    i = Integer.parseInt(name.substring(1))-1;
                    if (i < nominalInds.length)
                        return new Component(this,name,7,nominalInds[i],indValues[i]);
                } catch (NumberFormatException e) {
                }
        return null;
    }

    @Override
    public final ArrayList listProperties(boolean deep) {
        ArrayList<Component> elements = new ArrayList<>();
        int i;

        // Capacitors are listed before inductors. A failed design yields one entry named "I", with
        // code -49, that carries the no-solution message.
        if (hasPositiveValues()) {
            for (i = 0; i < nominalCaps.length; i++)
                elements.add(new Component(this,"C"+Integer.toString(i+1),4,nominalCaps[i],capValues[i]));
            for (i = 0; i < nominalInds.length; i++)
                elements.add(new Component(this,"L"+Integer.toString(i+1),7,nominalInds[i],indValues[i]));
        } else
            elements.add(new Component(this,"I",-49,TheApp.loadString(R.string.SchNoSolution)));
        return elements;
    }

    @Override
    public final float[][] getPoints() {
        return new float[][]{{1},{1},{1},{1},{1,1},{1}};
    }

    @Override
    public final ArrayList listElements(boolean deep) {
        return new ArrayList<>();
    }

    @Override
    public final ArrayList listChildren(boolean trans) {
        // Java matches the named cases even though the default label comes first. All four
        // Topology constants are listed.
        switch (topology) {
            default:
                return buildDefaultLayout();
            case ShuntSingleEnded:
                return buildShuntSingleLayout();
            case ShuntBalanced:
                return buildShuntBalancedLayout();
            case SeriesSingleEnded:
                return buildSeriesSingleLayout();
            case SeriesBalanced:
                return buildSeriesBalancedLayout();
        }
    }

    @Override
    public void computeAll(double rSeries[], double cSeries[], double lSeries[]) {
        int i;
        
        // The shunt flag tells the design which element the prototype begins with. scaleElements
        // then writes both the nominal and the working arrays.
        scaleElements(EllipticCoefficients.designFilter(
                approximation,order,ripple,sourceRes,loadRes,
                topology == Topology.ShuntSingleEnded || topology == Topology.ShuntBalanced));
        
        if (hasPositiveValues()) {
            // In balanced layouts each capacitor is drawn once per leg. Doubling the value makes
            // the two legs in series equal the single-ended value, and getCircuit halves it again
            // for simulation.
            switch(topology) {
                case ShuntBalanced:
                case SeriesBalanced:
                    for (i = 0;i < capValues.length;i++) {
                        nominalCaps[i] *= 2;
                        capValues[i] *= 2;
                    }
                    break;
            }
        } else {
            // The -1 sentinels make hasPositiveValues fail, so listProperties reports no solution
            // and getCircuit returns an empty sweep.
            for (i = 0; i < nominalCaps.length; i++)
                nominalCaps[i] = capValues[i] = -1;
            for (i = 0; i < nominalInds.length; i++)
                nominalInds[i] = indValues[i] = -1;
        }
    }

    @Override
    public final void setValue(String name, double value) throws CalcException {
        // Values cannot be set directly. Only setSweep may change an element, within its tolerance
        // band.
        throw new CalcException();
    }

    @Override
    public final void setSweep(String name, double value, double rSeries[], double cSeries[], double lSeries[]) throws CalcException {
        int i;
        double d;

        // A new working value must stay within ±10 % of the nominal one. For a 10 nF nominal, 11.5
        // nF gives a ratio of 1.15 and is rejected with the 11 nF limit in the message. Unknown or
        // unparsable names are ignored without error.
        if (name.startsWith("C"))
            try {
                i = Integer.parseInt(name.substring(1))-1;
                if (i < nominalCaps.length) {
                    d = value/nominalCaps[i];
                    if (d > 1.1)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                                UnitFormatter.formatFarad(nominalCaps[i]*1.1)));
                    if (d < 0.9)
                        throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                UnitFormatter.formatFarad(nominalCaps[i]*0.9)));
                    // Only the working value changes. The nominal value stays as the reference for
                    // later checks and for sweepAll.
                    capValues[i] = value;
                }
            } catch (NumberFormatException e) {
            }
        else
            if (name.startsWith("L"))
                try {
                    i = Integer.parseInt(name.substring(1))-1;
                    if (i < nominalInds.length) {
                        d = value/nominalInds[i];
                        if (d > 1.1)
                            throw new CalcException(TheApp.formatString(R.string.SchExMustNotGreaterThan1,
                                    UnitFormatter.formatHenry(nominalInds[i]*1.1)));
                        if (d < 0.9)
                            throw new CalcException(TheApp.formatString(R.string.SchExMustNotLessThan1,
                                    UnitFormatter.formatHenry(nominalInds[i]*0.9)));
                        indValues[i] = value;
                    }
                } catch (NumberFormatException e) {
                }
    }

    @Override
    public final void sweepAll(double rSeries[], double cSeries[], double lSeries[]) {
        int i;

        // Rounding always starts from the nominal value, not from the current working value, so
        // calling this again gives the same result. Capacitors use cSeries and inductors use
        // lSeries.
        for (i = 0; i < capValues.length; i++)
            capValues[i] = ESeries.roundToNearest(nominalCaps[i],cSeries);
        for (i = 0; i < indValues.length; i++)
            indValues[i] = ESeries.roundToNearest(nominalInds[i],lSeries);
    }

    @Override
    public final void loadProperties(ParamMap m) throws CalcException {
        // The entered corner frequency is scaled by 1e6 to give hertz for scaleElements and the
        // sweep.
        cornerFreq = m.getDouble("F");
        cornerFreq *= 1.e6;
        ripple = m.getDouble("RdB");
        order = (Integer)m.getRaw("O");
        sourceRes = m.getDouble("S");
        loadRes = m.getDouble("T");
        approximation = (FilterResponse)m.getRaw("R");
        topology = (Topology)m.getRaw("I");
        // checkParameters may throw CalcException. It runs before the arrays below are resized, so
        // a rejected setting leaves the old arrays in place.
        EllipticCoefficients.checkParameters(approximation,order,sourceRes,loadRes,
                topology == Topology.ShuntSingleEnded || topology == Topology.ShuntBalanced);
        // For order 5, i = 2. Shunt layouts get 2 capacitors and 3 inductors, and series layouts
        // get 3 capacitors and 2 inductors. The extra element for an odd order goes to whichever
        // kind starts the ladder.
        int i = (order >>> 1);
        switch(topology) {
            case ShuntSingleEnded:
            case ShuntBalanced:
                // New arrays are zero-filled, so hasPositiveValues stays false until computeAll
                // fills them.
                nominalCaps = new double[i];
                capValues = new double[i];
                nominalInds = new double[i+(order & 1)];
                indValues = new double[i+(order & 1)];
                break;
            default:
                nominalCaps = new double[i+(order & 1)];
                capValues = new double[i+(order & 1)];
                nominalInds = new double[i];
                indValues = new double[i];
                break;
        }
    }

}
