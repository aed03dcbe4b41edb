/*
 * Enumerates the calculators, each constant holding a title string id and an icon drawable id, and
 * maps each one to a new computing fragment. WizardActivity opens a calculator by sending name()
 * to ToolsActivity, and toString gives the shown title. The icon id doubles as the getOrder and
 * getCode value. Several calculators share one fragment class. The fragment classes are not
 * imported, so they resolve to this package, separate from same-named classes in the notes
 * package.
 */
package com.garsavio.tools;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/**
 * The calculators of the tools list, in list order.
 */
public enum CalcType implements Calculator {
  /**
   * The constants are in alphabetical order, which is the list order, so inserting one shifts
   * ordinal() for every later calculator; renaming one changes the name() string passed as the
   * calc key. The second argument is one of five icons: ico_calc, ico_matching, ico_amp, ico_power
   * or ico_lpf.
   */
  ADC(R.string.CalcTitleADC, R.drawable.ico_calc),
  AirCoreInductor(R.string.CalcTitleAirCoreInductor, R.drawable.ico_matching),
  AmplifierCalc(R.string.CalcTitleAmplifierCalc, R.drawable.ico_amp),
  BestReflectionCoefficient(R.string.CalcTitleBestReflectionCoefficient, R.drawable.ico_matching),
  BulkCap(R.string.CalcTitleBulkCap, R.drawable.ico_power),
  Cantenna(R.string.CalcTitleCantenna, R.drawable.ico_matching),
  Cap(R.string.CalcTitleCap, R.drawable.ico_matching),
  CapAmpereSecond(R.string.CalcTitleCapAmpereSecond, R.drawable.ico_calc),
  CapCurrentSharing(R.string.CalcTitleCapCurrentSharing, R.drawable.ico_power),
  CoaxCableLoss(R.string.CalcTitleCoaxCableLoss, R.drawable.ico_matching),
  CompensationOptoDiodeMaxRes(R.string.CalcTitleCompensationOptoDiodeMaxRes, R.drawable.ico_power),
  CompoundCap(R.string.CalcTitleCompoundCap, R.drawable.ico_calc),
  CompoundInd(R.string.CalcTitleCompoundInd, R.drawable.ico_calc),
  CompoundRes(R.string.CalcTitleCompoundRes, R.drawable.ico_calc),
  CompoundRLC(R.string.CalcTitleCompoundRLC, R.drawable.ico_calc),
  CoupledInd(R.string.CalcTitleCoupledInd, R.drawable.ico_calc),
  DiffImpEdgeCoupledCenteredStrips(R.string.CalcTitleDiffImpEdgeCoupledCenteredStrips, R.drawable.ico_matching),
  DiffImpEdgeCoupledEmbeddedMicrostrip(R.string.CalcTitleDiffImpEdgeCoupledEmbeddedMicrostrip, R.drawable.ico_matching),
  DiffImpEdgeCoupledSurfaceMicrostrip(R.string.CalcTitleDiffImpEdgeCoupledSurfaceMicrostrip, R.drawable.ico_matching),
  Dimensions(R.string.CalcTitleDimensions, R.drawable.ico_calc),
  DipoleTransformation(R.string.CalcTitleDipoleTransformation, R.drawable.ico_matching),
  DisconeAntenna(R.string.CalcTitleDisconeAntenna, R.drawable.ico_matching),
  DutyToTime(R.string.CalcTitleDutyToTime, R.drawable.ico_power),
  FlybackSnubberRCD(R.string.CalcTitleFlybackSnubberRCD, R.drawable.ico_power),
  FoldedDipoleAntenna(R.string.CalcTitleFoldedDipoleAntenna, R.drawable.ico_matching),
  ForwardSnubberRCD(R.string.CalcTitleForwardSnubberRCD, R.drawable.ico_power),
  FreeSpacePathLoss(R.string.CalcTitleFreeSpacePathLoss, R.drawable.ico_matching),
  FrequencyScale(R.string.CalcTitleFrequencyScale, R.drawable.ico_calc),
  GroundPlaneAntenna(R.string.CalcTitleGroundPlaneAntenna, R.drawable.ico_matching),
  HalfWaveDipoleAntenna(R.string.CalcTitleHalfWaveDipoleAntenna, R.drawable.ico_matching),
  HelicalAntenna(R.string.CalcTitleHelicalAntenna, R.drawable.ico_matching),
  HornAntenna(R.string.CalcTitleHornAntenna, R.drawable.ico_matching),
  ImpCenteredStrip(R.string.CalcTitleImpCenteredStrip, R.drawable.ico_matching),
  ImpParallelWires(R.string.CalcTitleImpParallelWires, R.drawable.ico_matching),
  ImpRoundCoaxCable(R.string.CalcTitleImpRoundCoaxCable, R.drawable.ico_matching),
  ImpSurfaceMicrostrip(R.string.CalcTitleImpSurfaceMicrostrip, R.drawable.ico_matching),
  IncoherentSum(R.string.CalcTitleIncoherentSum, R.drawable.ico_amp),
  IndVoltSecond(R.string.CalcTitleIndVoltSecond, R.drawable.ico_calc),
  JAntenna(R.string.CalcTitleJAntenna, R.drawable.ico_matching),
  JitterSnr(R.string.CalcTitleJitterSnr, R.drawable.ico_amp),
  LedResistor(R.string.CalcTitleLedResistor, R.drawable.ico_power),
  LinearizationTermistor(R.string.CalcTitleLinearizationTermistor, R.drawable.ico_calc),
  LowpassFltParams(R.string.CalcTitleLowpassFltParams, R.drawable.ico_lpf),
  MicrostripMiter(R.string.CalcTitleMicrostripMiter, R.drawable.ico_matching),
  MismatchLoss(R.string.CalcTitleMismatchLoss, R.drawable.ico_matching),
  MultistageAmp(R.string.CalcTitleMultistageAmp, R.drawable.ico_amp),
  Norton(R.string.CalcTitleNorton, R.drawable.ico_lpf),
  OpAmpSelectForNoise(R.string.CalcTitleOpAmpSelectForNoise, R.drawable.ico_amp),
  OvershootLowpassFlt(R.string.CalcTitleOvershootLowpassFlt, R.drawable.ico_lpf),
  PassiveLC(R.string.CalcTitlePassiveLC, R.drawable.ico_lpf),
  PassiveRC(R.string.CalcTitlePassiveRC, R.drawable.ico_lpf),
  PassiveRL(R.string.CalcTitlePassiveRL, R.drawable.ico_lpf),
  PlanarInductor(R.string.CalcTitlePlanarInductor, R.drawable.ico_matching),
  Ratio(R.string.CalcTitleRatio, R.drawable.ico_calc),
  ReflectionLosses(R.string.CalcTitleReflectionLosses, R.drawable.ico_matching),
  ResThermalNoise(R.string.CalcTitleResThermalNoise, R.drawable.ico_amp),
  RmsMeanAndLosses(R.string.CalcTitleRmsMeanAndLosses, R.drawable.ico_power),
  ShieldResonances(R.string.CalcTitleShieldResonances, R.drawable.ico_matching),
  SlewRate(R.string.CalcTitleSlewRate, R.drawable.ico_amp),
  SlimJimAntenna(R.string.CalcTitleSlimJimAntenna, R.drawable.ico_matching),
  SnubberRC(R.string.CalcTitleSnubberRC, R.drawable.ico_power),
  SplitterC(R.string.CalcTitleSplitterC, R.drawable.ico_lpf),
  StitchVias(R.string.CalcTitleStitchVias, R.drawable.ico_matching),
  ThreePointEstimate(R.string.CalcTitleThreePointEstimate, R.drawable.ico_calc),
  TraceTemperature(R.string.CalcTitleTraceTemperature, R.drawable.ico_power),
  TransistorBJT(R.string.CalcTitleTransistorBJT, R.drawable.ico_amp),
  UnresonantGateDriving(R.string.CalcTitleUnresonantGateDriving, R.drawable.ico_power),
  WaveLength(R.string.CalcTitleWaveLength, R.drawable.ico_matching);

  /**
   * String resource id of the title, resolved by toString.
   */
  private final int titleId;
  /**
   * Drawable id of the icon; it is also the value of getOrder and getCode, so calculators sharing
   * an icon share those values. For example, ADC, CompoundCap and Ratio all return ico_calc.
   */
  private final int iconId;

  CalcType(int titleId, int iconId) {
    this.titleId = titleId;
    this.iconId = iconId;
  }

  /**
   * Every calculator, in declaration order: the list position is the ordinal().
   */
  public static CalcType[] listAll() {
    // values() builds a new copy of the array on each call, so changing the returned array leaves
    // the enum untouched; all and getAll delegate here.
    return values();
  }

  public static CalcType[] all() {
    return listAll();
  }

  public static CalcType[] getAll() {
    return listAll();
  }

  @Override
  public int getOrder() {
    // Gives the icon id, not the ordinal, so any ordering by this value groups calculators by icon
    // and leaves those with the same icon tied.
    return iconId;
  }

  @Override
  public int getCode() {
    // Identical to getOrder, so neither one identifies a single calculator.
    return iconId;
  }

  public int getIconId() {
    return iconId;
  }

  @Override
  public String toString() {
    // Looks the title up through TheApp.loadString on every call; only the id is stored.
    return TheApp.loadString(titleId);
  }

  /**
   * Creates the fragment that computes this calculator.
   */
  BaseToolFragment createFragment() {
    // A switch expression with no default over every constant, so a new calculator without a case
    // here is a compile error. Each call returns a new instance, and some classes serve two
    // calculators: MultiAmpFragment for AmplifierCalc and MultistageAmp, YagiCalculatorFragment
    // for Cantenna and HornAntenna, WireResistanceFragment for CoaxCableLoss and TraceTemperature,
    // and ImpedanceFragment for MismatchLoss and ReflectionLosses. The method is package-private,
    // so only code in this package can create fragments through it.
    return switch (this) {
      case ADC -> new AdcCalculatorFragment();
      case AirCoreInductor -> new AirInductorFragment();
      case AmplifierCalc -> new MultiAmpFragment();
      case BestReflectionCoefficient -> new ReflectionInfoFragment();
      case BulkCap -> new RippleCalcFragment();
      case Cantenna -> new YagiCalculatorFragment();
      case Cap -> new PcbCapacitorFragment();
      case CapAmpereSecond -> new CapacitorFragment();
      case CapCurrentSharing -> new CapacitorBankFragment();
      case CoaxCableLoss -> new WireResistanceFragment();
      case CompensationOptoDiodeMaxRes -> new TransistorBiasFragment();
      case CompoundCap -> new CapacitorSplitFragment();
      case CompoundInd -> new InductorRatioFragment();
      case CompoundRes -> new ResistorPairFragment();
      case CompoundRLC -> new SchematicFragment2();
      case CoupledInd -> new InductorPropsFragment();
      case DiffImpEdgeCoupledCenteredStrips -> new MicrostripFragment4();
      case DiffImpEdgeCoupledEmbeddedMicrostrip -> new MicrostripFragment3();
      case DiffImpEdgeCoupledSurfaceMicrostrip -> new MicrostripFragment5();
      case Dimensions -> new SchematicFragment();
      case DipoleTransformation -> new ImpedanceMatchFragment();
      case DisconeAntenna -> new AntennaDesigner();
      case DutyToTime -> new DutyCycleFragment();
      case FlybackSnubberRCD -> new ThicknessFragment();
      case FoldedDipoleAntenna -> new Tunable();
      case ForwardSnubberRCD -> new RippleCalcFragment2();
      case FreeSpacePathLoss -> new OperatingPoint();
      case FrequencyScale -> new ConductorPropsFragment();
      case GroundPlaneAntenna -> new AntennaFragment5();
      case HalfWaveDipoleAntenna -> new AntennaFragment();
      case HelicalAntenna -> new AntennaFragment2();
      case HornAntenna -> new YagiCalculatorFragment();
      case ImpCenteredStrip -> new MicrostripCalculatorFragment();
      case ImpParallelWires -> new MicrostripFragment();
      case ImpRoundCoaxCable -> new MicrostripFragment2();
      case ImpSurfaceMicrostrip -> new MicrostripFragment6();
      case IncoherentSum -> new RaltatecFragment();
      case IndVoltSecond -> new InductorFragment();
      case JAntenna -> new AntennaFragment4();
      case JitterSnr -> new JitterFragment();
      case LedResistor -> new LedResistorFragment();
      case LinearizationTermistor -> new ThermistorFragment();
      case LowpassFltParams -> new FilterDesignFragment();
      case MicrostripMiter -> new StriplineFragment();
      case MismatchLoss -> new ImpedanceFragment();
      case MultistageAmp -> new MultiAmpFragment();
      case Norton -> new CircuitFragment();
      case OpAmpSelectForNoise -> new NoiseFragment2();
      case OvershootLowpassFlt -> new LowPassFilterFragment();
      case PassiveLC -> new RlcFilterFragment();
      case PassiveRC -> new ResistorCapacitorFragment();
      case PassiveRL -> new CircuitFragment2();
      case PlanarInductor -> new PlanarIndCalcFragment();
      case Ratio -> new ResistorRatioFragment();
      case ReflectionLosses -> new ImpedanceFragment();
      case ResThermalNoise -> new NoiseFragment();
      case RmsMeanAndLosses -> new PowerLossFragment();
      case ShieldResonances -> new PcbTraceFragment();
      case SlewRate -> new SinusoidFragment();
      case SlimJimAntenna -> new AntennaFragment3();
      case SnubberRC -> new SnubberFragment();
      case SplitterC -> new CapacitorToleranceFragment();
      case StitchVias -> new StitchCalcFragment();
      case ThreePointEstimate -> new ThreePointFragment();
      case TraceTemperature -> new WireResistanceFragment();
      case TransistorBJT -> new CommonEmitterFragment();
      case UnresonantGateDriving -> new GateDriveFragment();
      case WaveLength -> new WavelengthFragment();
    };
  }
}
