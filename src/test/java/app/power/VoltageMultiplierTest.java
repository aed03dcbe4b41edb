/*
 * Drives the wizard as a user would. It fills five requirement fields, applies them, starts
 * SchematicActivity with the intent the wizard recorded, and reads the designed capacitor from the
 * composite passed under "new". The order matters: the executor override comes before any activity
 * is built, and the main looper is idled before the value is read.
 */
package app.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.SchematicActivity;
import com.garsavio.circuitcalculator.WizardActivity;

import model.CompositeElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VoltageMultiplierTest {
    /** Vin, Freq, N, Iout and Ripple on the requirements page: 3 stages, 100 kHz, 20 mA, 0.5 V give C = I·N(N+1)/(2·f·ripple) = 2.4 µF. */
    @Test
    public void allFiveRequirementsAreEnteredInTheWizard() {
        // Runs AsyncTask work inline on the calling thread, so the wizard's background work
        // finishes inside each call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // What a click on the multiplier in the power grid does.
        wizard.selectSchematic(PowerTopology.VoltageMultiplier);
        String[] values = {"10", "100k", "3", "20m", "0.5"};
        for (int i = 1; i <= 5; i++) {
            // The fields use view ids 1 to 5 in page order, which is why values is indexed i - 1.
            EditText field = wizard.findViewById(i);
            assertTrue("field " + i, field != null && field.isShown());
            field.setText(values[i - 1]);
        }
        // The apply button's view id is the drawable resource id.
        wizard.findViewById(R.drawable.ico_apply).performClick();

        Intent toNew = shadowOf(wizard).getNextStartedActivity();
        Robolectric.buildActivity(SchematicActivity.class, toNew).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // C = 0.02·3·4/(2·100000·0.5) = 0.24/100000 = 2.4 µF, taken from the composite's second
        // child.
        assertEquals(2.4e-6, ((CompositeElement) toNew.getSerializableExtra("new")).childAt(1).findProperty("C", false).value, 1e-12);
    }
}
