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

    /** Keys ( 5 ) = : the operand with no operator in front of it gives 5. */
    @Test
    public void parenthesisedNumberEquals() {
        CalculatorActivity calc = press(25, 5, 26, 11);
        assertEquals("5", calc.currentDigits());
    }

    /** In degrees, tan 89.995 is about 11459, beyond what a long rounding can hold after scaling by 1e15. */
    @Test
    public void tangentNearARightAngleKeepsItsSize() {
        CalculatorActivity calc = press(23, 8, 9, 13, 9, 9, 5, 34);
        assertEquals(Math.tan(Math.toRadians(89.995)), Double.parseDouble(calc.currentDigits()), 1e-6);
    }

    /** A pasted "5 МК" (the upper-case two-letter Cyrillic micro) is 5 micro, not 5 mega. */
    @Test
    public void pastedCyrillicMicroScalesDown() {
        CalculatorActivity calc = press();
        calc.pasteText("5\u041C\u041A");
        assertEquals(5e-6, Double.parseDouble(calc.currentDigits()), 1e-18);
    }

    private static CalculatorActivity press(int... keys) {
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        for (int key : keys) {
            calc.findViewById(key).performClick();
        }
        return calc;
    }
}
