package com.garsavio.circuitcalculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {
    /** Keys 2 + 3 x 4 = : the product binds first, giving 14. */
    @Test
    public void keypadEvaluatesWithPrecedence() {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        for (int key : new int[] {2, 15, 3, 17, 4, 11}) {
            calc.findViewById(key).performClick();
        }
        assertEquals("14", calc.currentDigits());
    }
}
