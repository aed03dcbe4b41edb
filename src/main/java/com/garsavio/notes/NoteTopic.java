package com.garsavio.notes;

import model.Indexed;

/**
 * The notes of the notes list, in list order.
 */
public enum NoteTopic implements Indexed {
  BridgeCircuits,
  Compensation,
  CompensationTypeII,
  Components,
  Connections,
  ConversionFactors,
  CriticalPathDCDC,
  DCServo,
  EffectNegativeFeedbackOnHarmonics,
  FactorGBW,
  HighSpeedLayout,
  Isolation,
  OpAmpBoost,
  OpAmpFlickerNoise,
  OpAmpTips,
  OpAmpTipsAudio,
  OpAmpTipsMath,
  PcbCopper,
  PowerTips,
  Stability,
  Surges,
  Tips,
  TransmissionLine,
  VoltConvDuty;

  public static NoteTopic[] allTopics() {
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
