package com.garsavio.tools;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

/**
 * The calculators of the tools list, in list order.
 */
public enum CalcType implements Calculator {
  ADC(R.string.CalcLblResolution, R.drawable.ico_calc),
  AirCoreInductor(R.string.CalcLblInd, R.drawable.ico_matching),
  AmplifierCalc(R.string.AmpGains, R.drawable.ico_amp),
  BestReflectionCoefficient(R.string.CalcHdrLoadRe, R.drawable.ico_matching),
  BulkCap(R.string.BulkCapLblMin, R.drawable.ico_power),
  Cantenna(R.string.AntShieldDia, R.drawable.ico_matching),
  Cap(R.string.CalcLblPcbThick, R.drawable.ico_matching),
  CapAmpereSecond(R.string.CalcLblCap, R.drawable.ico_calc),
  CapCurrentSharing(R.string.CalcLblCurrent, R.drawable.ico_power),
  CoaxCableLoss(R.string.CalcLblMaterial, R.drawable.ico_matching),
  CompensationOptoDiodeMaxRes(R.string.LedResLblCTR, R.drawable.ico_power),
  CompoundCap(R.string.CalcLblCapC, R.drawable.ico_calc),
  CompoundInd(R.string.CalcLblIndSerial, R.drawable.ico_calc),
  CompoundRes(R.string.CalcLblResistance, R.drawable.ico_calc),
  CompoundRLC(R.string.CalcLblIndParallel, R.drawable.ico_calc),
  CoupledInd(R.string.CalcLblIndMutual, R.drawable.ico_calc),
  DiffImpEdgeCoupledCenteredStrips(R.string.CalcLblClearanceS, R.drawable.ico_matching),
  DiffImpEdgeCoupledEmbeddedMicrostrip(R.string.CalcLblSolderMask, R.drawable.ico_matching),
  DiffImpEdgeCoupledSurfaceMicrostrip(R.string.CalcLblWidthW, R.drawable.ico_matching),
  Dimensions(R.string.CalcTitleSize, R.drawable.ico_calc),
  DipoleTransformation(R.string.ImpMatchRatio, R.drawable.ico_matching),
  DisconeAntenna(R.string.CalcLblFreqMinM, R.drawable.ico_matching),
  DutyToTime(R.string.CalcLblDuty, R.drawable.ico_power),
  FlybackSnubberRCD(R.string.ICPwrDissipation, R.drawable.ico_power),
  FoldedDipoleAntenna(R.string.CalcLblDistance, R.drawable.ico_matching),
  ForwardSnubberRCD(R.string.CalcLblOnResetZeroTime, R.drawable.ico_power),
  FreeSpacePathLoss(R.string.FSPathLossLoss, R.drawable.ico_matching),
  FrequencyScale(R.string.CalcLblMin, R.drawable.ico_calc),
  GroundPlaneAntenna(R.string.CalcLblDiameter, R.drawable.ico_matching),
  HalfWaveDipoleAntenna(R.string.CalcLblFreqM, R.drawable.ico_matching),
  HelicalAntenna(R.string.AntBtnAntenna, R.drawable.ico_matching),
  HornAntenna(R.string.CalcLblGainDBI, R.drawable.ico_matching),
  ImpCenteredStrip(R.string.CalcLblSimpleEq, R.drawable.ico_matching),
  ImpParallelWires(R.string.CalcLblDistanceD, R.drawable.ico_matching),
  ImpRoundCoaxCable(R.string.CalcLblShieldD, R.drawable.ico_matching),
  ImpSurfaceMicrostrip(R.string.CalcLblDielectricThickness, R.drawable.ico_matching),
  IncoherentSum(R.string.DataHdrGainDb, R.drawable.ico_amp),
  IndVoltSecond(R.string.CalcLblVoltage, R.drawable.ico_calc),
  JAntenna(R.string.AntHeight, R.drawable.ico_matching),
  JitterSnr(R.string.CalcLblJitter, R.drawable.ico_amp),
  LedResistor(R.string.TitleLed, R.drawable.ico_power),
  LinearizationTermistor(R.string.CalcLblTermistor, R.drawable.ico_calc),
  LowpassFltParams(R.string.CalcSchPassband, R.drawable.ico_lpf),
  MicrostripMiter(R.string.CalcLblPcbTW, R.drawable.ico_matching),
  MismatchLoss(R.string.RLMismatch, R.drawable.ico_matching),
  MultistageAmp(R.string.MultiAmpSchMsg, R.drawable.ico_amp),
  Norton(R.string.DataHdrImpedance, R.drawable.ico_lpf),
  OpAmpSelectForNoise(R.string.LblOA, R.drawable.ico_amp),
  OvershootLowpassFlt(R.string.CLPFLblOvershoot, R.drawable.ico_lpf),
  PassiveLC(R.string.CalcLblLP, R.drawable.ico_lpf),
  PassiveRC(R.string.CalcLblStepRespCharge, R.drawable.ico_lpf),
  PassiveRL(R.string.CalcLblFreqResp, R.drawable.ico_lpf),
  PlanarInductor(R.string.CalcLblPcbInductance, R.drawable.ico_matching),
  Ratio(R.string.CalcLblRatio, R.drawable.ico_calc),
  ReflectionLosses(R.string.RLReflectedPwr, R.drawable.ico_matching),
  ResThermalNoise(R.string.CalcLblNoise, R.drawable.ico_amp),
  RmsMeanAndLosses(R.string.CalcBtnPwrLosses, R.drawable.ico_power),
  ShieldResonances(R.string.CalcLblPcbLength, R.drawable.ico_matching),
  SlewRate(R.string.AmpSR, R.drawable.ico_amp),
  SlimJimAntenna(R.string.AntConductorDia, R.drawable.ico_matching),
  SnubberRC(R.string.CalcLblDamping, R.drawable.ico_power),
  SplitterC(R.string.SchLblCapTol, R.drawable.ico_lpf),
  StitchVias(R.string.CalcLblRiseTime, R.drawable.ico_matching),
  ThreePointEstimate(R.string.CalcHdrRealistic, R.drawable.ico_calc),
  TraceTemperature(R.string.CalcSchTemperature, R.drawable.ico_power),
  TransistorBJT(R.string.ICGain, R.drawable.ico_amp),
  UnresonantGateDriving(R.string.LblMOSFET, R.drawable.ico_power),
  WaveLength(R.string.TitleWaves, R.drawable.ico_matching);

  private final int titleId;
  private final int iconId;

  CalcType(int titleId, int iconId) {
    this.titleId = titleId;
    this.iconId = iconId;
  }

  /**
   * Every calculator, in declaration order: the list position is the ordinal().
   */
  public static CalcType[] listAll() {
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
    return ordinal();
  }

  @Override
  public int getCode() {
    return iconId;
  }

  public int getIconId() {
    return iconId;
  }

  @Override
  public String toString() {
    return TheApp.loadString(titleId);
  }

  /**
   * Creates the fragment that computes this calculator.
   */
  BaseToolFragment createFragment() {
    switch (this) {
    case ADC:
      return new AdcCalculatorFragment();
    case AirCoreInductor:
      return new AirInductorFragment();
    case BestReflectionCoefficient:
      return new ReflectionInfoFragment();
    case BulkCap:
      return new RippleCalcFragment();
    case Cantenna:
      return new YagiCalculatorFragment();
    case Cap:
      return new PcbCapacitorFragment();
    case CapAmpereSecond:
      return new CapacitorFragment();
    case CapCurrentSharing:
      return new CapacitorBankFragment();
    case CoaxCableLoss:
      return new WireResistanceFragment();
    case CompensationOptoDiodeMaxRes:
      return new TransistorBiasFragment();
    case CompoundCap:
      return new CapacitorSplitFragment();
    case CompoundInd:
      return new InductorRatioFragment();
    case CompoundRLC:
      return new SchematicFragment2();
    case CoupledInd:
      return new InductorPropsFragment();
    case DiffImpEdgeCoupledCenteredStrips:
      return new MicrostripFragment4();
    case DiffImpEdgeCoupledEmbeddedMicrostrip:
      return new MicrostripFragment3();
    case DiffImpEdgeCoupledSurfaceMicrostrip:
      return new MicrostripFragment5();
    case Dimensions:
      return new SchematicFragment();
    case DipoleTransformation:
      return new ImpedanceMatchFragment();
    case DisconeAntenna:
      return new AntennaDesigner();
    case DutyToTime:
      return new DutyCycleFragment();
    case FlybackSnubberRCD:
      return new ThicknessFragment();
    case FoldedDipoleAntenna:
      return new Tunable();
    case ForwardSnubberRCD:
      return new RippleCalcFragment2();
    case FrequencyScale:
      return new ConductorPropsFragment();
    case GroundPlaneAntenna:
      return new AntennaFragment5();
    case HalfWaveDipoleAntenna:
      return new AntennaFragment();
    case HelicalAntenna:
      return new AntennaFragment2();
    case HornAntenna:
      return new YagiCalculatorFragment();
    case ImpCenteredStrip:
      return new MicrostripCalculatorFragment();
    case ImpParallelWires:
      return new MicrostripFragment();
    case ImpRoundCoaxCable:
      return new MicrostripFragment2();
    case ImpSurfaceMicrostrip:
      return new MicrostripFragment6();
    case IncoherentSum:
      return new RaltatecFragment();
    case IndVoltSecond:
      return new InductorFragment();
    case JAntenna:
      return new AntennaFragment4();
    case JitterSnr:
      return new JitterFragment();
    case LedResistor:
      return new LedResistorFragment();
    case LinearizationTermistor:
      return new ThermistorFragment();
    case LowpassFltParams:
      return new FilterDesignFragment();
    case MicrostripMiter:
      return new StriplineFragment();
    case Norton:
      return new CircuitFragment();
    case OpAmpSelectForNoise:
      return new NoiseFragment2();
    case OvershootLowpassFlt:
      return new LowPassFilterFragment();
    case PassiveLC:
      return new RlcFilterFragment();
    case PassiveRC:
      return new ResistorCapacitorFragment();
    case PassiveRL:
      return new CircuitFragment2();
    case PlanarInductor:
      return new PlanarIndCalcFragment();
    case Ratio:
      return new ResistorRatioFragment();
    case ResThermalNoise:
      return new NoiseFragment();
    case RmsMeanAndLosses:
      return new PowerLossFragment();
    case ShieldResonances:
      return new PcbTraceFragment();
    case SlewRate:
      return new SinusoidFragment();
    case SlimJimAntenna:
      return new AntennaFragment3();
    case SnubberRC:
      return new SnubberFragment();
    case SplitterC:
      return new CapacitorToleranceFragment();
    case StitchVias:
      return new StitchCalcFragment();
    case ThreePointEstimate:
      return new ThreePointFragment();
    case TraceTemperature:
      return new WireResistanceFragment();
    case TransistorBJT:
      return new CommonEmitterFragment();
    case UnresonantGateDriving:
      return new GateDriveFragment();
    case WaveLength:
      return new WavelengthFragment();
    default:
      return null;
    }
  }
}
