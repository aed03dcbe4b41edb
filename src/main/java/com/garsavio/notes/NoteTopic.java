/*
 * Lists the notes as enum constants, each holding a title string id, and maps each constant to a
 * new page fragment and, through getSubNotes, to its sub-page titles. WizardActivity opens a note
 * by passing name() to NotesActivity, and toString supplies the shown title from the stored id.
 * The fragment classes named here are not imported, so they resolve to classes of this package.
 */
package com.garsavio.notes;

import android.app.Fragment;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import model.Indexed;

/**
 * The notes of the notes list, in list order. NotesActivity passes ordinal() as the list position,
 * so the list keeps the declaration order.
 */
public enum NoteTopic implements Indexed {
  /**
   * The constants are in alphabetical order of their names, and ordinal() is the list position, so
   * inserting or moving one shifts every later note. Renaming one changes the name() string that
   * WizardActivity sends as the note key.
   */
  BridgeCircuits(R.string.NoteBridgeSensitivityLinearity),
  Compensation(R.string.TuneHdrComp),
  CompensationTypeII(R.string.NoteCompIISch),
  Components(R.string.SchLblAllElms),
  Connections(R.string.NoteTxtConnShield),
  ConversionFactors(R.string.NoteCFTable),
  CriticalPathDCDC(R.string.WzdBtnSwPwr),
  DCServo(R.string.NoteDCServoInvAmp),
  EffectNegativeFeedbackOnHarmonics(R.string.SchGain),
  FactorGBW(R.string.AmpGBW),
  Flux(R.string.NoteFluxClassification),
  HighSpeedLayout(R.string.NoteDiffPairSymm),
  Isolation(R.string.NoteTxtInsulation),
  OpAmpBoost(R.string.NoteBoostCurrent),
  OpAmpFlickerNoise(R.string.NoteTxtFlickerNoise),
  OpAmpTips(R.string.LblOA),
  OpAmpTipsAudio(R.string.NoteToneCtrl),
  OpAmpTipsMath(R.string.WzdBtnMath),
  PcbCopper(R.string.NoteTxtCopper),
  PowerTips(R.string.WzdBtnPwr),
  Protocols(R.string.NoteSPI),
  Stability(R.string.NoteStabilityCriterion),
  Surges(R.string.NoteSurgeESD),
  Tips(R.string.WzdBtnOthers),
  TransmissionLine(R.string.NoteTrLineImp),
  VoltConvDuty(R.string.PwrConvDuty);

  /**
   * String resource id of the title; only the id is stored, and toString resolves it when asked.
   */
  private final int titleId;

  private NoteTopic(int titleId) {
    this.titleId = titleId;
  }

  /**
   * values() returns a fresh copy of the constant array on each call, so callers may reorder or
   * overwrite it without affecting the enum; allTopics and getTopics delegate here and return the
   * same kind of copy.
   */
  public static NoteTopic[] getAll() {
    return values();
  }

  public static NoteTopic[] allTopics() {
    return getAll();
  }

  public static NoteTopic[] getTopics() {
    return getAll();
  }

  /**
   * The note's page. NotesActivity adds the "sub" argument, the sub-note to show first.
   */
  public Fragment createFragment() {
    // A switch expression over an enum must cover every constant, and this one has no default, so
    // adding a topic without a case here fails to compile; each call builds a new fragment
    // instance.
    return switch (this) {
      case BridgeCircuits -> new BridgeCircuitFragment();
      case Compensation -> new CompensatorFragment();
      case CompensationTypeII -> new NotesFragment();
      case Components -> new SchematicFragment();
      case Connections -> new ConnectionFragment();
      case ConversionFactors -> new NoteChartFragment();
      case CriticalPathDCDC -> new CircuitExampleFragment();
      case DCServo -> new AmpSchematicFragment();
      case EffectNegativeFeedbackOnHarmonics -> new DistortionChartFragment();
      case FactorGBW -> new ResponseChartFragment();
      case Flux -> new FluxTableFragment();
      case HighSpeedLayout -> new SchematicNoteFragment();
      case Isolation -> new IsolationFragment();
      case OpAmpBoost -> new SchematicFragment2();
      case OpAmpFlickerNoise -> new FlickerNoiseFragment();
      case OpAmpTips -> new SchematicFragment3();
      case OpAmpTipsAudio -> new SchematicFragment4();
      case OpAmpTipsMath -> new SchematicFragment5();
      case PcbCopper -> new ThicknessFragment();
      case PowerTips -> new Tunable();
      case Protocols -> new ProtocolFragment();
      case Stability -> new StabilityNotesFragment();
      case Surges -> new SurgeSchematicFragment();
      case Tips -> new CircuitTopicFragment();
      case TransmissionLine -> new TransmissionLineFragment();
      case VoltConvDuty -> new DutyCycleFragment();
    };
  }

  /**
   * The titles of the note's pages, as its spinner lists them; empty for a single-page note.
   */
  public String[] getSubNotes() {
    // Unlike createFragment, this switch has a default. EffectNegativeFeedbackOnHarmonics,
    // FactorGBW and OpAmpFlickerNoise fall to it and get a new empty array, and so will any topic
    // added later without its own case.
    return switch (this) {
      case BridgeCircuits -> BridgeCircuitFragment.getNoteTexts();
      case Compensation -> CompensatorFragment.getConfigLabels();
      case CompensationTypeII -> NotesFragment.getLocalizedSubNames();
      case Components -> SchematicFragment.getSectionTitles();
      case Connections -> ConnectionFragment.getConnectionNames();
      case ConversionFactors -> NoteChartFragment.getSubtitles();
      case CriticalPathDCDC -> CircuitExampleFragment.getNoteTitles();
      case DCServo -> AmpSchematicFragment.getNoteTexts();
      case Flux -> FluxTableFragment.getTabTitles();
      case HighSpeedLayout -> SchematicNoteFragment.loadNotes();
      case Isolation -> IsolationFragment.getInsulationNames();
      case OpAmpBoost -> SchematicFragment2.getBoostTypeLabels();
      case OpAmpTips -> SchematicFragment3.topicNotes();
      case OpAmpTipsAudio -> SchematicFragment4.buildNoteNames();
      case OpAmpTipsMath -> SchematicFragment5.buildModeLabels();
      case PcbCopper -> ThicknessFragment.adapterLabels();
      case PowerTips -> Tunable.getSpinnerLabels();
      case Protocols -> ProtocolFragment.getProtocolNames();
      case Stability -> StabilityNotesFragment.getTitles();
      case Surges -> SurgeSchematicFragment.getSurgeTypeNames();
      case Tips -> CircuitTopicFragment.buildTopicNames();
      case TransmissionLine -> TransmissionLineFragment.tabTitles();
      case VoltConvDuty -> DutyCycleFragment.getDutyNames();
      default -> new String[0];
    };
  }

  /**
   * The search finds a note by its sub-notes too, and opens it at the one found.
   */
  public String[] getKeywords() {
    // Returns the very array getSubNotes produces, so a topic with no sub-pages contributes no
    // keywords.
    return getSubNotes();
  }

  @Override
  public String toString() {
    // Calls TheApp.loadString with the stored id on every call instead of keeping the string.
    return TheApp.loadString(titleId);
  }

  @Override
  public int getOrder() {
    // Every topic returns this same drawable id, here and from getCode, so neither value can
    // distinguish one note from another.
    return R.drawable.ico_notes;
  }

  @Override
  public int getCode() {
    return R.drawable.ico_notes;
  }
}
