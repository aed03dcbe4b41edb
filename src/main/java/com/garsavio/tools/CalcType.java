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
    return iconId;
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
