/*
 * Checks UnitFormatter both ways: formatting 4700 Ω with a kilo prefix, and parsing prefixed
 * numbers and arithmetic expressions. Division by zero must surface as a NumberFormatException
 * carrying a resource message.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitFormatterTest {
    @Test
    public void formatsWithPrefix() {
        // A no-break space separates number and prefix. Prefix and unit come from resources, so
        // the test follows the loaded strings.
        assertEquals("4.7\u00A0" + TheApp.loadString(R.string.LblFk) + TheApp.loadString(R.string.LblOhm),
                UnitFormatter.formatResistance(4700));
    }

    /** A prefix letter scales the number; anything else goes to the expression parser. */
    @Test
    public void parsesPrefixAndExpression() {
        assertEquals(4700, UnitFormatter.parseValue("4.7k"), 1e-9);
        assertEquals(14, UnitFormatter.parseValue("2*(3+4)"), 1e-9);
        // -2^2 gives 4, so this parser applies the minus before the power: (−2)² = 4.
        assertEquals(4, UnitFormatter.parseValue("-2^2"), 1e-9);
    }

    @Test
    public void divisionByZeroIsRejected() {
        try {
            UnitFormatter.parseValue("1/0");
            fail();
        } catch (NumberFormatException e) {
            assertEquals(TheApp.loadString(R.string.CalcExDivisionByZero), e.getMessage());
        }
    }
}
