package app.filter;

import math.Complex;

import model.CompositeElement;

// abstract class for composite filters (extends CompositeElement & FilterModel)
public abstract class CompositeFilter extends CompositeElement implements FilterModel
{   //region Hierarchie management
    CompositeFilter(Enum type)
    {   // call base class constructor to store component parameters
        super(type);
    }
    //endregion

    //region Calculation of graphic representation [FilterModel]
    /** multiplies the responses of a stage into the cascade */
    private static Complex[] cascadeMatrices(Complex[] cascade, Complex[] matrix)
    {
        if (cascade == null)
        {   // first call: copy the response of the stage
            // Copies only the references, so the Complex objects of the first stage are later
            // multiplied in place and altered.
            cascade = new Complex[matrix.length];
            System.arraycopy(matrix, 0, cascade, 0, cascade.length);
            return cascade;
        }
        for (int i = 0, count = matrix.length; i < count; i++)
        {
            // Every stage must return arrays of the same length as the first one.
            cascade[i].multiplyInPlace(matrix[i]);
        }
        return cascade;
    }

    /** adds the values of a stage to the cascade */
    private static double[] addArrays(double[] cascade, double[] matrix)
    {
        if (cascade == null)
        {   // first call: copy the values of the stage
            cascade = new double[matrix.length];
            System.arraycopy(matrix, 0, cascade, 0, cascade.length);
            return cascade;
        }
        for (int i = 0, count = matrix.length; i < count; i++)
        {
            // Values are summed rather than multiplied, which suits per-stage contributions that
            // combine additively, such as logarithmic quantities.
            cascade[i] += matrix[i];
        }
        return cascade;
    }

    /** convolves the samples of a stage with the cascade */
    private static MutableValue[] convolveSamples(MutableValue[] cascade, MutableValue[] matrix)
    {
        if (cascade == null)
        {   // first call: copy the samples of the stage
            // Shares the MutableValue objects of the first stage, whose current values are overwritten by later
            // stages.
            cascade = new MutableValue[matrix.length];
            System.arraycopy(matrix, 0, cascade, 0, cascade.length);
            return cascade;
        }
        // works from the last sample to the first
        for (int i = matrix.length; --i >= 0; )
        {
            // This is a discrete step-response convolution: the first sample times matrix[i], plus
            // each increment of the cascade weighted by the delayed sample of the stage.
            double value = cascade[0].current * matrix[i].current;
            for (int j = i; j >= 1; j--)
            {
                value += (cascade[j].current - cascade[j - 1].current) * matrix[i - j].current;
            }
            cascade[i].current = value;
        }
        return cascade;
    }
    //endregion

    //region Methods needed for FilterModel
    /** returns the labels of the curves */
    @Override
    public String[] getLabels()
    {
        return FilterDefaults.getLabels(this);
    }

    /** returns the number of curves */
    @Override
    public int getTypeCode()
    {
        return FilterDefaults.getOrder(this);
    }

    /** returns the nominal value of the first filter stage */
    @Override
    public final double getNominalValue()
    {
        // At least one child stage is required, otherwise get(0) throws.
        var stage = (FilterStage)children.get(0);
        return stage.getNominalValue();
    }

    /** returns the phases of the filter */
    @Override
    public final double[] getPhases(double[] freq)
    {   // take the phases of first filter stage
        var stage = (FilterStage)children.get(0);
        var data = stage.getPhases(freq);
        for (int i = 1, size = children.size(); i < size; i++)
        {
            ((FilterStage)children.get(i)).onMagnitudes(data);
        }
        return data;
    }

    /** returns the complex responses of all stages multiplied */
    @Override
    public final Complex[] getComplexResponses(int type, double[] freq)
    {
        Complex[] data = null;
        for (int i = 0, size = children.size(); i < size; i++)
        {   // add the next filter stage to transfer function
            var stage = (FilterStage)children.get(i);
            data = cascadeMatrices(data, stage.getComplexResponses(type, freq));
            // The hook receives the cumulative product up to this stage.
            stage.onComplexResponse(data);
        }
        return data;
    }

    /** returns the transient samples of all stages convolved */
    @Override
    public final MutableValue[] getSamples(int type, double minFreq, double maxFreq, int count)
    {
        MutableValue[] data = null;
        for (int i = 0, size = children.size(); i < size; i++)
        {   // add the next filter stage to transfer function
            var stage = (FilterStage)children.get(i);
            data = convolveSamples(data, stage.getSamples(type, minFreq, maxFreq, count));
            stage.onPoints(data);
        }
        return data;
    }

    /** returns the values of all stages added */
    @Override
    public final double[] getMagnitudes(int type, double[] freq)
    {
        double[] data = null;
        for (int i = 0, size = children.size(); i < size; i++)
        {
            var stage = (FilterStage)children.get(i);
            data = addArrays(data, stage.getMagnitudes(type, freq));
        }
        return data;
    }
    //endregion
}
