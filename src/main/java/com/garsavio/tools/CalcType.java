package com.garsavio.tools;

/**
 * The calculators of the tools list, in list order.
 */
public enum CalcType implements Calculator {
  ADC,
  AirCoreInductor,
  AmplifierCalc,
  BestReflectionCoefficient,
  BulkCap,
  Cantenna,
  Cap,
  CapAmpereSecond,
  CapCurrentSharing,
  CoaxCableLoss,
  CompensationOptoDiodeMaxRes,
  CompoundCap,
  CompoundInd,
  CompoundRes,
  CoupledInd,
  DiffImpEdgeCoupledCenteredStrips,
  DiffImpEdgeCoupledEmbeddedMicrostrip,
  DiffImpEdgeCoupledSurfaceMicrostrip,
  DipoleTransformation,
  DisconeAntenna,
  DutyToTime,
  FlybackSnubberRCD,
  FoldedDipoleAntenna,
  ForwardSnubberRCD,
  GroundPlaneAntenna,
  HalfWaveDipoleAntenna,
  HelicalAntenna,
  HornAntenna,
  ImpCenteredStrip,
  ImpParallelWires,
  ImpRoundCoaxCable,
  ImpSurfaceMicrostrip,
  IncoherentSum,
  IndVoltSecond,
  JAntenna,
  LedResistor,
  LinearizationTermistor,
  LowpassFltParams,
  MicrostripMiter,
  MismatchLoss,
  MultistageAmp,
  Norton,
  OpAmpSelectForNoise,
  OvershootLowpassFlt,
  PassiveLC,
  PassiveRC,
  PassiveRL,
  PlanarInductor,
  Ratio,
  ReflectionLosses,
  ResThermalNoise,
  RmsMeanAndLosses,
  ShieldResonances,
  SlewRate,
  SlimJimAntenna,
  SnubberRC,
  SplitterC,
  StitchVias,
  TraceTemperature,
  TransistorBJT,
  UnresonantGateDriving,
  WaveLength;

  public static CalcType[] listAll() {
    return values();
  }

  @Override
  public int getOrder() {
    return ordinal();
  }

  @Override
  public int getCode() {
    return 0;
  }
}
