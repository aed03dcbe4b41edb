/*
 * Calculates a chain of 2 to 10 amplifier stages and shows it as a schematic with an overview
 * sheet and one sheet per stage. Choosing a stage count in onItemSelected allocates the stages,
 * builds the sheets with buildSheets and fills defaults through resetDefaults; until then stages
 * is null. Tapping a label calls onEntry, which prepares pendingEdit and opens the value editor.
 * On OK, onClick passes that edit to applyEdit, which changes stage fields, rebalances gains or
 * voltages and reruns the noise and intercept updates. refreshSheet then rebuilds the value rows
 * from the shared fields and the stages array.
 */
package com.garsavio.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;

import java.util.ArrayList;

/**
 * Фрагмент расчёта каскадного усилителя.
 */
public final class MultiAmpFragment extends BaseToolFragment implements app.util.Listener,
  View.OnClickListener, AdapterView.OnItemSelectedListener {

  /**
   * Offers stage counts 2 to 10, and onItemSelected turns its position plus 2 into stageCount.
   */
  private Spinner stageCountSpinner;
  /**
   * Position 0 selects noise-figure mode (see isNoiseFigureMode), and any other position selects
   * noise-voltage mode.
   */
  private Spinner /* Type of noise data */
    noiseModeSpinner;
  /**
   * Holds the overview sheet at layer 0 and one layer per stage; refreshSheet writes the value
   * rows into these layers by the same index.
   */
  private widgets.SchematicView schematicView;
  /**
   * totalGain is a linear ratio that setGain splits into equal per-stage factors. sourceVoltage is
   * the input in volts, which is multiplied by each gain in turn to get the stage outputs.
   */
  private double
    totalGain = 4.0,
    sourceVoltage = 0.001;
  /**
   * Stays 0, and stages stays null, until the stage-count spinner reports a selection, so every
   * method that indexes stages depends on that first callback.
   */
  private int stageCount = 0;
  private Stage[] stages = null;
  /**
   * Results of the update methods: totalNoiseFigure is the Friis sum passed through
   * powerRatioToDb, totalNoiseVoltage is in volts and inputIp3 is in dB.
   */
  private double
    totalNoiseFigure = 0.0,
    totalNoiseVoltage = 0.0,
    inputIp3 = 0.0;
  /* Unit in which the noise figure is edited. */
  private model.ScaleUnit noiseUnit = model.ScaleUnit.Factor;
  /**
   * Set by onEntry to the value being edited and consumed by onClick, which clears it on OK or
   * Cancel.
   */
  private model.Component pendingEdit = null;

  /**
   * Per-stage inputs plus the derived output voltage. gainFixed marks a gain the user set
   * directly; "A" edits keep such gains while they share the remaining total gain among the other
   * stages.
   */
  private static final class Stage {
    private double
      gain = 0.0,
      /* Noise factor, linear. */
      noiseFigure = 0.0,
      /* Noise voltage in Volts. */
      noiseVoltage = 0.0,
      /* Third order interception point at output, dB. */
      iip3 = 0.0,
      /* Voltage after the stage. */
      outputVoltage = 0.0;
    private boolean
      gainFixed = false;
  }

  /**
   * Строит схему для «count» каскадов.
   * @param count Количество каскадов.
   * @return Набор страниц схемы, в том числе первой - заголовочной и остальных - по каскадам.
   */
  private ArrayList buildSheets(final int count) {
    // The same outline shapes are passed to every stage's CompositeShape, which places them at
    // that stage's offset.
    drawing.Shape[] stagePart1 = {
      new drawing.Line(drawing.Shape.colorOutline, new float[] {-75, 0}, new float[] {0, 0}),
      new drawing.Line(drawing.Shape.colorOutline, new float[] {125, 200}, new float[] {0, 0}),
      new drawing.Polygon(drawing.Shape.colorLine, drawing.Shape.colorDanger, new float[] {0, 0, 125, 0}, new float[] {50, -50, 0, 50})
    };
    int i;
    // mul collects one list per sheet: index 0 is the overview and index i is stage i, giving
    // count + 1 lists that onItemSelected reads by the same indexes.
    ArrayList list, mul = new ArrayList<ArrayList>();
    /* page 1: overview */
    list = new ArrayList<Object>(2);
    list.add(new drawing.TextLabel("G", 75, +310));
    list.add(new drawing.TextLabel("S", 50, -70));
    list.add(new drawing.TextLabel("I", 50, -100));
    list.add(new drawing.Line(new float[] {-50, 0}, new float[] {150, 150}));
    list.add(new drawing.TextLabel("Vin", -50, 160));
    // The output line starts at count * 275, so for 3 stages it runs from x 825 to 875.
    list.add(new drawing.Line(new float[] {count * 275, count * 275 + 50}, new float[] {150, 150}));
    list.add(new drawing.TextLabel(75, +275, TheApp.loadString(R.string.MultiAmpSchMsg)));
    mul.add(list);
    /* pages 2...stageCount: amplifier stages */
    for (i = 1; i <= count; i++) {
      // Each stage sheet becomes its own layer, and all of them use the same offset 75, 150.
      mul.add(buildStageSheet(stagePart1, i, 75, 150));
    }
    return mul;
  }

  /**
   * Создаёт схему одного каскада.
   * @param part1 Фигуры усилителя.
   * @param stageIndex Номер каскада, не менее 1.
   * @param offsetX Смещение по X для всех создаваемых объектов.
   * @param offsetY Смещение по Y.
   * @return Набор фигур для схемы и надписей каскада.
   */
  private ArrayList buildStageSheet(final drawing.Shape[] part1, final int stageIndex,
                                    final float offsetX, final float offsetY) {
    // Stage labels carry the 1-based index as a suffix (A3, U3, N3, IIPn.3, OIPn.3), and
    // parseStageIndex reads it back by stripping a prefix of length 1 or 5.
    String stageStr = Integer.toString(stageIndex);
    ArrayList list = new ArrayList<Object>();
    list.add(new drawing.CompositeShape(offsetX, offsetY,
           part1, "A" + stageStr, 75, 40, 0, 70,
           new drawing.CompositeShape.PropertySpec[] {
             new drawing.CompositeShape.PropertySpec(0, 95, TheApp.loadString(R.string.MultiAmpSchGain), 0)
           }));
    // buildInfoRows puts a check mark at X when the stage gain is fixed; onEntry has no edit
    // branch for X.
    list.add(new drawing.TextLabel("X", offsetX + 25, offsetY, 8));
    list.add(new drawing.TextLabel("U" + stageStr, offsetX + 135, offsetY + 10));
    list.add(new drawing.CompositeShape(offsetX - 40, offsetY - 100,
                                       "N" + stageStr,
                                       new drawing.CompositeShape.PropertySpec[] {
                                         new drawing.CompositeShape.PropertySpec(0, 25, TheApp.loadString(R.string.MultiAmpSchNoise), 0)
                                       }));
    // IIPn. and OIPn. are five characters long, which matches the offset 5 that applyEdit passes
    // to parseStageIndex.
    list.add(new drawing.TextLabel("IIPn." + stageStr, offsetX - 40, offsetY - 140));
    list.add(new drawing.TextLabel("OIPn." + stageStr, offsetX - 40, offsetY - 170));
    return list;
  }

  /**
   * Cascades the stored intercepts in linear power terms; each step is 1 / (1 / (previous * g * g)
   * + 1 / current), with g squared as the power ratio of a voltage gain. Example: two stages with
   * gain 2 and intercepts of 10 dB (linear 10) give 1 / (1/40 + 1/10) = 8, stored as about 9.03
   * dB.
   */
  private void updateInputIp3() {
    double result = toLinear(stages[0].iip3);
    for (int i = 1; i < stageCount; i++) {
      Stage cur = stages[i];
      result = 1 / (1 / (result * cur.gain * cur.gain) +
                    1 / toLinear(cur.iip3));
    }
    inputIp3 = toDb(result);
  }

  /**
   * Friis sum F1 + (F2 - 1) / G1 + (F3 - 1) / (G1 G2) and so on, where each G is the square of the
   * earlier stages' voltage gains multiplied together. Example: two stages with factor 1.259 and
   * gain 2 give 1.259 + 0.259 / 4 = 1.32375 before powerRatioToDb.
   */
  private void updateNoiseFigure() {
    Stage cur;
    cur = stages[0];
    double subtotal = cur.noiseFigure,
      gain = 1.0;
    for (int i = 1; i < stageCount; i++) {
      cur = stages[i - 1];
      gain *= (cur.gain * cur.gain);
      cur = stages[i];
      subtotal += ((cur.noiseFigure - 1) / gain);
    }
    totalNoiseFigure = model.UnitFormatter.powerRatioToDb(subtotal);
  }

  /**
   * Each step multiplies the running noise by the current stage's gain and adds that stage's own
   * noise voltage in quadrature. Example: two stages of 1 µV with gain 2 give sqrt((2 µV)^2 + (1
   * µV)^2), about 2.24 µV.
   */
  private void updateNoiseVoltage() {
    Stage cur = stages[0];
    double result = cur.noiseVoltage,
      amplifiedNoise = 1.0;
    for (int i = 1; i < stageCount; i++) {
      cur = stages[i];
      // This holds the amplified input noise, not a gain.
      amplifiedNoise = result * cur.gain;
      result = Math.sqrt(amplifiedNoise * amplifiedNoise + cur.noiseVoltage * cur.noiseVoltage);
    }
    totalNoiseVoltage = result;
  }

  /**
   * Переводит дБ в линейную шкалу (в 10 степени).
   * @param db Величина в дБ.
   * @return Величина на линейной шкале.
   */
  private static double toLinear(final double db) {
    // Uses power-ratio decibels, so 10 dB gives 10 and 20 dB gives 100; toDb undoes it.
    return Math.pow(10, db / 10);
  }

  /**
   * Возвращает логарифмическую величину (в дБ).
   * @param linear Величина на линейной шкале.
   * @return Логарифмическая величина (в дБ).
   */
  private static double toDb(final double linear) {
    // Math.log10 gives negative infinity for zero and NaN for a negative input.
    return 10 * Math.log10(linear);
  }

  /**
   * Формирует набор строк с данными по коэффициентам усиления, шумам, IIP3, напряжениям.
   * @return Набор свойств для показа под расчётной схемой.
   */
  private ArrayList buildInfoRows() {
    // rows.get(0) is the overview list and rows.get(i) is the list for stage i, matching the sheet
    // order from buildSheets so that refreshSheet can pair them by index.
    ArrayList rows = new ArrayList(),
      list = new ArrayList(); /* Letters: G - Gain, S - Noise, I - Input intercept point. */
    // Read once, so the overview and all stage rows use the same noise form.
    boolean nfMode = isNoiseFigureMode();
    final int dataLeft = -49;
    /* Суммарный коэффициент усиления. */
    double gainDb = model.UnitFormatter.voltageToDb(totalGain);
    list.add(new model.Component(null, "G",
              dataLeft, TheApp.formatString(R.string.MultiAmpSchOvGain2,
                                            model.UnitFormatter.formatScientific(totalGain),
                                            model.UnitFormatter.formatScientific(gainDb))));
    // totalNoiseFigure already holds the powerRatioToDb result, so it is shown directly and turned
    // back with dbToPowerRatio for the factor; the stage rows start from linear factors instead.
    if (nfMode) {
      /* Суммарный коэффициент шума. */
      list.add(new model.Component(null, "S",
                dataLeft, TheApp.formatString(R.string.MultiAmpSchOvNoiseFig3,
                                              model.UnitFormatter.formatScientific(totalNoiseFigure),
                                              model.UnitFormatter.formatScientific(model.UnitFormatter.dbToPowerRatio(totalNoiseFigure)),
                                              model.UnitFormatter.formatWithUnit(model.UnitFormatter.noiseFigureToTemp(totalNoiseFigure), model.TemperatureUnit.K))));
    } else {
      list.add(new model.Component(null, "S",
                dataLeft, TheApp.formatString(R.string.MultiAmpSchOvNoiseV2,
                                              model.UnitFormatter.formatVolt(totalNoiseVoltage),
                                              model.UnitFormatter.formatScientific(model.UnitFormatter.voltageToDb(totalNoiseVoltage)))));
    }
    /* Интерцепт на входе. */
    list.add(new model.Component(null, "I",
              dataLeft, TheApp.formatString(R.string.MultiAmpSchOvIP2,
                                            model.UnitFormatter.formatScientific(inputIp3 - gainDb),
                                            model.UnitFormatter.formatScientific(inputIp3))));
    /* Входное напряжение. */
    list.add(new model.Component(null, "Vin", dataLeft, model.UnitFormatter.formatVolt(sourceVoltage)));
    rows.add(list);
    // Builds one list per stage and adds them to rows in stage order after the overview list.
    for (int i = 0; i < stageCount; ++i) {
      Stage si = stages[i];
      list = new ArrayList();
      /* Коэффициент усиления на каскаде. */
      list.add(new model.Component(null, "A" + Integer.toString(i + 1),
                dataLeft, TheApp.formatString(R.string.SchGain2,
                                              model.UnitFormatter.formatScientific(si.gain),
                                              model.UnitFormatter.formatScientific(model.UnitFormatter.voltageToDb(si.gain)))));
      /* Напряжение после каскада. */
      list.add(new model.Component(null, "U" + Integer.toString(i + 1), dataLeft,
                                            model.UnitFormatter.formatVolt(si.outputVoltage)));
      /* Пометка о фиксированном коэффициенте усиления. */
      list.add(new model.Component(null, "X", dataLeft, si.gainFixed ? "\u2713" : ""));
      if (nfMode) {
        /* Коэффициент шума на каскаде. */
        list.add(new model.Component(null, "N" + Integer.toString(i + 1), dataLeft,
                 TheApp.formatString(R.string.MultiAmpSchNoise3,
                                     model.UnitFormatter.formatScientific(model.UnitFormatter.powerRatioToDb(si.noiseFigure)),
                                     model.UnitFormatter.formatScientific(si.noiseFigure),
                                     model.UnitFormatter.formatWithUnit(model.UnitFormatter.noiseFactorToTemp(si.noiseFigure), model.TemperatureUnit.K))));
      } else {
        /* Напряжение шума на каскаде. */
        list.add(new model.Component(null, "N" + Integer.toString(i + 1), dataLeft,
                 TheApp.formatString(R.string.MultiAmpSchNoise2,
                                     model.UnitFormatter.formatVolt(si.noiseVoltage),
                                     model.UnitFormatter.formatScientific(model.UnitFormatter.voltageToDb(si.noiseVoltage)))));
      }
      // iip holds the stage gain in dB, not an intercept. Subtracting it from the stored output
      // intercept gives the input-referred value, the inverse of the IIPn. branch in applyEdit.
      double iip = model.UnitFormatter.voltageToDb(si.gain);
      /* Интерцепт на входе. */
      list.add(new model.Component(null, "IIPn." + Integer.toString(i + 1), dataLeft,
                TheApp.formatString(R.string.MultiAmpSchIIP1,
                                    model.UnitFormatter.formatScientific(si.iip3 - iip))));
      /* Интерцепт на выходе. */
      list.add(new model.Component(null, "OIPn." + Integer.toString(i + 1), dataLeft,
                TheApp.formatString(R.string.MultiAmpSchOIP1,
                                    model.UnitFormatter.formatScientific(si.iip3))));
      rows.add(list);
    }
    return rows;
  }

  private boolean isNoiseFigureMode() {
    // Position 0 is the noise-figure title, as set up in onCreateView.
    return (noiseModeSpinner.getSelectedItemPosition() == 0);
  }

  /**
   * Converts the 1-based suffix after s0 characters to a 0-based stage index; for example, IIPn.3
   * with s0 5 gives 2. A non-numeric suffix from Integer.parseInt and an out-of-range index both
   * surface as NumberFormatException, which each applyEdit branch catches, dropping the edit.
   */
  private int parseStageIndex(final String index, final int s0) {
    int result = Integer.parseInt(index.substring(s0)) - 1; /* 5 for "IIPn."/"OIPn.", 1 for one-letter prefixes */
    if ((result < 0) || (result >= stageCount)) {
      throw new NumberFormatException("Index is out of the range: " + result);
    }
    return result;
  }

  /**
   * Shares value equally as its stageCount-th root and clears every fixed flag. Example: a total
   * of 4 over 2 stages gives 2 each, and with 1 mV in the outputs are 2 mV and 4 mV. It reads the
   * current sourceVoltage and does not recompute the totals, so callers run the update methods.
   */
  private void setGain(final double value) {
    totalGain = value;
    Stage st;
    double gain = Math.pow(value, 1 / (double) stageCount),
           u = sourceVoltage;
    for (int i = 0; i < stages.length; i++) {
      st = stages[i];
      st.gain = gain;
      st.gainFixed = false;
      u *= gain;
      st.outputVoltage = u;
    }
  }

  /**
   * Dispatches an edit by label name, checking the exact names G and Vin before the prefixes. Only
   * the N branch throws CalcException; a bad stage index is swallowed and the edit has no effect.
   */
  private void applyEdit(final String name, final double value, final Object extra) throws model.CalcException {
    Stage st; double u;
    switch (name) {
      case "G":
        // Resets all stages to equal gains, so any fixed gains are released.
        setGain(value);
        updateNoiseFigure();
        updateNoiseVoltage();
        updateInputIp3();
        break;
      // A new input keeps all gains and totals, so only the output voltages are rebuilt.
      case "Vin":
        sourceVoltage = value;
        u = value;
        /* Пересчёт всех напряжений, все коэффициенты усиления уже заданы. */
        for (Stage stage : stages) {
          u *= stage.gain;
          stage.outputVoltage = u;
        }
        break;
      default:
        if (name.startsWith("A")) {
          /* Установлен коэффициент усиления каскада, необходим пересчёт нефиксированных каскадов. */
          try {
            int index = parseStageIndex(name, 1);
            // A gain of 0 only releases the fixed flag and returns; gains, voltages and totals
            // keep their current values until the next edit.
            if (value == 0) {
              stages[index].gainFixed = false;
              return;
            }
            stages[index].gain = value;
            stages[index].gainFixed = true;
            // mulFixed is the product of the fixed gains and otherStage is the count of free
            // stages, which share totalGain / mulFixed equally.
            double mulFixed = 1.0;
            int otherStage = 0;
            boolean otherStagesFound = false;
            Stage[] all = stages;
            for (int i = 0; i < all.length; i++) {
              st = all[i];
              if (st.gainFixed) {
                mulFixed *= st.gain;
              } else {
                otherStagesFound = true;
                ++otherStage;
              }
            }
            // Example: with 3 stages, a total of 8 and stage 1 fixed at 4, the two free stages get
            // sqrt(8 / 4), about 1.414 each. Outputs are then recomputed from sourceVoltage
            // through all gains in order.
            if (otherStagesFound) {
              /* The stages that are not fixed get equal gains. */
              double mulCurrent = Math.pow(totalGain / mulFixed, 1 / (double) otherStage);
              /* Пересчёт всех напряжений. */
              u = sourceVoltage;
              for (int i = 0; i < all.length; i++) {
                st = all[i];
                if (!st.gainFixed) {
                  st.gain = mulCurrent;
                }
                u *= st.gain;
                st.outputVoltage = u;
              }
            } else {
              /* Все каскады фиксированы: общий коэффициент усиления определяется ими. */
              double mulAll = 1.0;
              for (Stage stage : all) {
                mulAll *= stage.gain;
                stage.outputVoltage = sourceVoltage * mulAll;
              }
              // With no free stage left, the fixed gains decide the total, so totalGain is
              // replaced by their product.
              totalGain = mulAll;
            }
            // Runs on both paths because stage gains may have changed.
            updateNoiseFigure();
            updateNoiseVoltage();
            updateInputIp3();
          } catch (final NumberFormatException ignored) {
          }
        } else {
          // Setting one stage output keeps every gain: later outputs are multiplied forward,
          // earlier ones are divided back and the input is derived last. Example: two stages of
          // gain 2 with U2 set to 8 mV give U1 = 4 mV and Vin = 2 mV. The totals stay valid
          // because no gain changed.
          if (name.startsWith("U")) {
              try {
              int index = parseStageIndex(name, 1);
              u = value;
              stages[index].outputVoltage = u;
              for (int i = index + 1; i < stageCount; i++) {
                  st = stages[i];
                  u *= st.gain;
                  st.outputVoltage = u;
              }
              u = value;
              /* The voltage before a stage is its output voltage divided by its gain. */
              for (int i = index - 1; i >= 0; i--) {
                  st = stages[i];
                  u /= stages[i + 1].gain;
                  st.outputVoltage = u;
              }
              sourceVoltage = u / stages[0].gain;
            } catch (final NumberFormatException ignored) {
            }
          } else if (name.startsWith("N")) {
            try {
              // This exception is not caught here; it reaches onClick, which shows its message.
              if (value <= 0) {
                throw new model.CalcException(TheApp.formatString(R.string.SchExMustGreaterThan1,
                                                      model.UnitFormatter.formatScientific(0)));
              }
              int index = parseStageIndex(name, 1);
              if (isNoiseFigureMode()) {
                  // extra is the unit chosen in the editor. It is kept in noiseUnit so the next
                  // noise-figure edit opens in that unit, and the value is converted with
                  // ScaleUnit.Factor.apply so that noiseFigure stays a linear factor.
                  model.ScaleUnit si = (model.ScaleUnit)extra;
                  noiseUnit = si;
                  stages[index].noiseFigure = model.ScaleUnit.Factor.apply(value, si);
                  updateNoiseFigure();
              } else {
                stages[index].noiseVoltage = value;
                updateNoiseVoltage();
              }
            } catch (final NumberFormatException ignored) {
            }
          } else if (name.startsWith("IIPn.")) {
            try {
              Stage stage;
              int index = parseStageIndex(name, 5);
              stage = stages[index];
              // The input intercept is stored as output-referred by adding the stage gain in dB,
              // so iip3 keeps one meaning for both IIPn. and OIPn. edits.
              stage.iip3 = value + model.UnitFormatter.voltageToDb(stage.gain);
              updateInputIp3();
            } catch (final NumberFormatException ignored) {
            }
          } else if (name.startsWith("OIPn.")) {
            try {
              int index = parseStageIndex(name, 5);
              stages[index].iip3 = value;
              updateInputIp3();
            } catch (final NumberFormatException ignored) {}
          }
        }
        break;
    }
  }

  /**
   * Hands rows.get(i) to layer i for the overview and for each stage, then invalidates the view so
   * it redraws. It expects stageCount + 1 rows and layers, both built for the current stage count.
   */
  private void refreshSheet() {
    ArrayList rows = buildInfoRows();
    for (int i = 0; i <= stageCount; ++i) {
      schematicView.appendToLayer(((ArrayList) rows.get(i)), i);
    }
    schematicView.invalidate();
  }

  @Override
  public final void onEntry(final int index, final drawing.Shape object) {
    int logicalIndex; String part; Stage stage;
    model.Component cpNew = null;

    // A label with no matching branch leaves cpNew null, and the editor then reopens only if an
    // earlier edit is still pending.
    if (object instanceof drawing.Labeled) {
      part = ((drawing.Labeled) object).getLabel();
      if (part.startsWith("A")) {
        logicalIndex = index - 1; /* sheet 0 is the overview */
        stage = stages[logicalIndex];
        cpNew = new model.Component(null, part, "A" + Integer.toString(logicalIndex + 1),
            -26, stage.gain, stage.gain);
      } else if (part.startsWith("N")) {
        logicalIndex = index - 1;
        stage = stages[logicalIndex];
        if (isNoiseFigureMode()) {
          // The stored factor is converted into noiseUnit for display, and applyEdit converts it
          // back using the unit returned in extra.
          cpNew = new model.Component(null, part, "N" + Integer.toString(logicalIndex + 1),
            -42, noiseUnit.apply(stage.noiseFigure, model.ScaleUnit.Factor),
            noiseUnit);
        } else {
          cpNew = new model.Component(null, part, "N" + Integer.toString(logicalIndex + 1),
            -11, stage.noiseVoltage);
        }
      } else if (part.startsWith("U")) {
        logicalIndex = index - 1;
        stage = stages[logicalIndex];
        cpNew = new model.Component(null, part, -11, stage.outputVoltage, stage.outputVoltage);
      } else if (part.startsWith("IIPn.")) {
        logicalIndex = index - 1;
        stage = stages[logicalIndex];
        cpNew = new model.Component(null, part, -31,
                                            (stage.iip3 - model.UnitFormatter.voltageToDb(stage.gain)),
                                            (stage.iip3 - model.UnitFormatter.voltageToDb(stage.gain)));
      } else if (part.startsWith("OIPn.")) {
        logicalIndex = index - 1;
        stage = stages[logicalIndex];
        cpNew = new model.Component(null, part, -31, stage.iip3, stage.iip3);
      } else if (part.equals("G")) {
        cpNew = new model.Component(null, part, TheApp.loadString(R.string.MultiAmpLblOvGain),
                                            -26, totalGain, totalGain);
      } else if (part.equals("Vin")) {
        cpNew = new model.Component(null, part, -11, sourceVoltage, sourceVoltage);
      }
    }
    if (cpNew != null) {
      pendingEdit = cpNew;
    }
    if (pendingEdit != null) {
      // this is passed as the listener; onClick handles the OK and Cancel ids and reads
      // pendingEdit.
      widgets.ValueEditDialog2.showEditor(getActivity(), this, false, pendingEdit, null, null, null);
    }

  }

  @Override
  public final void onRemove(int index) {
  }

  /**
   * Сбрасывает параметры каскадов к значениям по умолчанию.
   */
  @Override
  final void resetDefaults() {
    // sourceVoltage must be set before setGain, which computes every stage output from it.
    totalGain = 4;
    sourceVoltage = 1e-3;
    setGain(4);
    // Every stage gets the same noise and intercept defaults. The totals are recomputed afterwards
    // because setGain does not recompute them.
    for (final Stage s : stages) {
      /* about 1 dB */
      s.noiseFigure = 1.259;
      /* 1 µV */
      s.noiseVoltage = 1e-6;
      /* 10 dB */
      s.iip3 = 10.0;
    }
    updateNoiseFigure();
    updateNoiseVoltage();
    updateInputIp3();
    refreshSheet();
    schematicView.refresh();
  }

  @Override
  public final void onClick(final View v) {
    model.Component s;

    // View ids are compared with resource ids, so the reset button and the editor buttons only
    // match when they carry those ids.
    switch (v.getId()) {
      case R.drawable.ico_reset:
        resetDefaults();
        break;
      // There is no break after this case, so execution continues into the Cancel case and
      // pendingEdit is cleared whether the edit applied or raised CalcException.
      case R.string.BtnPropOkId:
        if (pendingEdit != null) {
          s = pendingEdit;
          try {
            applyEdit(s.name, s.baseValue, s.extra);
            // Runs only after a successful edit; after a CalcException the sheet keeps its old
            // values.
            refreshSheet();
          } catch (final model.CalcException ex) {
            widgets.UiHelper.showErrorMessage(v.getContext(), ex.getMessage());
          }
        }
      case R.string.BtnPropCancelId:
        pendingEdit = null;
        break;
    }
  }

  @Override
  public final View onCreateView(final LayoutInflater inflate, final ViewGroup root, final Bundle saved) {
    Activity activity = getActivity();
    // Through their weights, the count spinner and the noise spinner share the header width in the
    // ratio 1 : 2.
    LinearLayout.LayoutParams layoutParamsCount = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f),
                               layoutParamsNoise = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f);
    final int iaStageCount = R.string.CalcLblStageCount,
              iaNoise = R.string.CalcLblNoise;
    final String noiseFigureTitle = getString(R.string.CalcLblNoiseNF),
                 noiseVoltageTitle = getString(R.string.CalcLblNoiseV);
    final LinearLayout layoutAll = new LinearLayout(activity),
                       layoutHeader = new LinearLayout(activity);

    layoutAll.setOrientation(LinearLayout.VERTICAL);
    layoutHeader.setGravity(Gravity.CENTER_VERTICAL);
    stageCountSpinner = new Spinner(activity);
    stageCountSpinner.setAdapter(widgets.UiHelper.createArrayAdapter(activity,
                                                new String[] {"2", "3", "4", "5", "6", "7", "8", "9", "10"}));
    layoutHeader.addView(widgets.UiHelper.createRightAlignedText(activity, iaStageCount));
    layoutHeader.addView(stageCountSpinner, layoutParamsCount);
    /* Mode for the noise presentation: the noise factor or the noise voltage. */
    noiseModeSpinner = new Spinner(activity);
    noiseModeSpinner.setAdapter(widgets.UiHelper.createArrayAdapter(activity,
                                       new String[] {noiseFigureTitle, noiseVoltageTitle}));
    layoutHeader.addView(widgets.UiHelper.createRightAlignedText(activity, iaNoise));
    layoutHeader.addView(noiseModeSpinner, layoutParamsNoise);
    layoutAll.addView(layoutHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    /* Create the schematic view. */
    schematicView = new widgets.SchematicView(activity, this, true);
    // Height 0 with weight 1 lets the schematic take the space left under the header.
    layoutAll.addView(schematicView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
    /* Attach events. */
    stageCountSpinner.setOnItemSelectedListener(this);
    noiseModeSpinner.setOnItemSelectedListener(this);
    // Keeps the window from resizing when the soft keyboard appears, so the schematic keeps its
    // size while a value is edited.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    return layoutAll;
  }

  @Override
  public final void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
    // Changing the stage count discards all stage data and rebuilds sheets and layers before
    // resetDefaults fills in values. A noise-mode change keeps the data and only redraws rows,
    // since gain edits recompute both noise totals.
    if (parent == stageCountSpinner) {
      // Position 0 is the entry "2", so position + 2 is the stage count.
      stageCount = position + 2;
      stages = new Stage[stageCount];
      for (int i = 0; i < stages.length; i++) {
        stages[i] = new Stage();
      }
      // Old layers are cleared first so that layer i again matches stage sheet i.
      schematicView.clearLayers();
      /* Схема строится заново:
         1 лист - заглавный с общими данными,
         2...N листы - каждый соответствует своему усилительному каскаду. */
      final ArrayList list = buildSheets(stageCount);
      // list.get(0) becomes the base sheet and the stage sheets follow as layers 1 to stageCount,
      // the indexes that onEntry and refreshSheet rely on.
      schematicView.setSheet((ArrayList) list.get(0));
      for (int i = 1; i <= stageCount; i++) {
        schematicView.addLayer((ArrayList) list.get(i));
      }
      resetDefaults();
    } else {
      if (parent == noiseModeSpinner) {
        refreshSheet();
      }
    }
  }

  @Override
  public final void onNothingSelected(final AdapterView parent) {
  }

}
