/*
 * Lists the compensation network variants, and each constant ties a label from a string resource
 * to one circuit class. For a constant, getEntries returns the static element list that the class
 * builds, and getChart creates a new instance of the class with id 1. The builder's name differs
 * from class to class, but both overrides in a constant refer to the same class. The shared
 * methods return the same two drawable ids, note topics and calculator tools for every constant,
 * and toString returns the label.
 */
package app.compensation;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.notes.NoteTopic;
import com.garsavio.tools.CalcType;

import model.CircuitElement;
import model.Indexed;
import model.Schematic;

import java.util.ArrayList;

public enum CompensationType implements Schematic, Indexed {
   /**
    * Declaration order is the order values() returns, so inserting a constant shifts the ordinal
    * of every constant after it.
    */
   CompensationOpAmpTypeI(R.string.PwrCompIOA) {
      @Override
      public final ArrayList getEntries() {
         return CompensationOpAmp.createDefaultElements();
      }

      @Override
      public final CircuitElement getChart() {
         return new CompensationOpAmp(1);
      }
   },

   CompensationOTATypeI(R.string.PwrCompITA) {
      @Override
      public final ArrayList getEntries() {
         return CompensationOtaI.buildSchematic();
      }

      @Override
      public final CircuitElement getChart() {
         return new CompensationOtaI(1);
      }
   },

   CompensationOpAmpTypeIIa(R.string.PwrCompIIaOA) {
      @Override
      public final ArrayList getEntries() {
         return TypeIIaCompensation.createDefaultElements();
      }

      @Override
      public final CircuitElement getChart() {
         return new TypeIIaCompensation(1);
      }
   },

   CompensationOpAmpTypeII(R.string.PwrCompIIOA) {
      @Override
      public final ArrayList getEntries() {
         return TypeIICompensation.buildBaseShapes();
      }

      @Override
      public final CircuitElement getChart() {
         return new TypeIICompensation(1);
      }
   },

   /**
    * The three optocoupler-labelled constants follow the same pattern and differ only in the class
    * they build.
    */
   CompensationOpAmpOptoTypeII(R.string.PwrCompIIOAOpto) {
      @Override
      public final ArrayList getEntries() {
         return OptoCompensator.layoutOptoAlt();
      }

      @Override
      public final CircuitElement getChart() {
         return new OptoCompensator(1);
      }
   },

   CompensationOpAmpOptoPullDownTypeII(R.string.PwrCompIIOAOptoPullDown) {
      @Override
      public final ArrayList getEntries() {
         return CompensationOptoPullDownII.buildParts();
      }

      @Override
      public final CircuitElement getChart() {
         return new CompensationOptoPullDownII(1);
      }
   },

   CompensationOpAmpOptoPullDownNoFastLaneTypeII(R.string.PwrCompIIOAOptoPullDownNoFastLane) {
      @Override
      public final ArrayList getEntries() {
         return OptoCompNetwork.buildBaseSchematic();
      }

      @Override
      public final CircuitElement getChart() {
         return new OptoCompNetwork(1);
      }
   },

   CompensationOTATypeII(R.string.PwrCompIITA) {
      @Override
      public final ArrayList getEntries() {
         return CompensationOtaTypeIIModel.createSchematicElements();
      }

      @Override
      public final CircuitElement getChart() {
         return new CompensationOtaTypeIIModel(1);
      }
   },

   /**
    * The shunt-labelled constants, like the rest, tie getEntries and getChart to a single class
    * each.
    */
   CompensationShuntTypeII(R.string.PwrCompIISR) {
      @Override
      public final ArrayList getEntries() {
         return ShuntTypeIICompensation.buildSchematicBoxes();
      }

      @Override
      public final CircuitElement getChart() {
         return new ShuntTypeIICompensation(1);
      }
   },

   CompensationShuntNoFastLaneTypeII(R.string.PwrCompIISRNoFast) {
      @Override
      public final ArrayList getEntries() {
         return ShuntType2Compensator.buildShapes();
      }

      @Override
      public final CircuitElement getChart() {
         return new ShuntType2Compensator(1);
      }
   },

   CompensationOpAmpTypeIII(R.string.PwrCompIIIOA) {
      @Override
      public final ArrayList getEntries() {
         return TypeIIICompensation.createComponents();
      }

      @Override
      public final CircuitElement getChart() {
         return new TypeIIICompensation(1);
      }
   },

   CompensationOTATypeIII(R.string.PwrCompIIITA) {
      @Override
      public final ArrayList getEntries() {
         return TypeIIICompensator.buildSchematic();
      }

      @Override
      public final CircuitElement getChart() {
         return new TypeIIICompensator(1);
      }
   },

   CompensationShuntTypeIII(R.string.PwrCompIIISR) {
      @Override
      public final ArrayList getEntries() {
         return TypeIIICompensator2.buildSchematic();
      }

      @Override
      public final CircuitElement getChart() {
         return new TypeIIICompensator2(1);
      }
   },

   CompensationShuntNoFastLaneTypeIII(R.string.PwrCompIIISRNoFast) {
      @Override
      public final ArrayList getEntries() {
         return TypeIIICompensation2.buildSchematic();
      }

      @Override
      public final CircuitElement getChart() {
         return new TypeIIICompensation2(1);
      }
   };

   /**
    * The label is held per constant and is what toString reports.
    */
   private final String label;

   /**
    * The label is loaded once, when the enum initializes its constants, and does not change
    * afterwards.
    */
   CompensationType(int rid) {
      label = TheApp.loadString(rid);
   }

   /**
    * Every constant returns the same drawable id here and a second one from getCode.
    */
   @Override
   public final int getOrder() {
      return R.drawable.ico_control;
   }

   @Override
   public final int getCode() {
      return R.drawable.ico_control_color48;
   }

   @Override
   public final NoteTopic[] getNotes() {
      // A new array is built on each call, so changes made by one caller reach neither other
      // callers nor later calls.
      return new NoteTopic[]{NoteTopic.Compensation, NoteTopic.CompensationTypeII, NoteTopic.FactorGBW, NoteTopic.Stability, NoteTopic.Isolation};
   }

   @Override
   public final String toString() {
      return label;
   }

   @Override
   public final CalcType[] getSettings() {
      // Like the notes, this array is new on each call and holds the same five entries for every
      // constant.
      return new CalcType[]{CalcType.CompensationOptoDiodeMaxRes, CalcType.SlewRate, CalcType.OvershootLowpassFlt, CalcType.CompoundRes, CalcType.CompoundCap};
   }
}
