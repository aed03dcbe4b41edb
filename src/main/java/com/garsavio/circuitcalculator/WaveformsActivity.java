/*
 * Shows a waveform chosen from a serialized ParameterModel as a plot and a text line, with two
 * 50-step sliders that set input voltage and load current. Spinner selection, slider movement and
 * radio clicks all call updateWaveform. It turns the slider positions into values, and
 * showWaveform then asks the model for a WaveformStats and redraws the chart and the label.
 * onCreate builds every view before it attaches any listener, because each callback reads the
 * chart, the text view, the spinner and the checked radio.
 */
package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import converter.ParameterModel;
import converter.WaveformStats;

import model.UnitFormatter;

import widgets.PlotView;
import widgets.UiHelper;

import java.util.ArrayList;

public final class WaveformsActivity extends Activity implements AdapterView.OnItemSelectedListener,
    SeekBar.OnSeekBarChangeListener, View.OnClickListener {
  /**
   * Model read from the "Waves" intent extra. It supplies the waveform names, the slider ranges
   * and the per-waveform statistics.
   */
  private ParameterModel waveform;
  private SeekBar vinSeekBar;
  private SeekBar ioutSeekBar;
  private PlotView chart = null;
  private TextView resultText = null;
  private Spinner waveSpinner = null;
  /**
   * Its checked state decides which sample series and summaries showWaveform plots.
   */
  private RadioButton currentRadio = null;

  // создает радио-кнопку для переключения между током и напряжением
  private RadioButton createRadio(final int caption) {
    final RadioButton result = new RadioButton(this);
    result.setText(caption);
    // The caption resource id doubles as the view id. A radio click therefore matches neither icon
    // case in onClick and falls to the default branch, which redraws.
    result.setId(caption);
    result.setOnClickListener(this);
    return result;
  }

  // добавляет сигнал на диаграму и таблицу результатов
  private void updateWaveform() {
    // получим данные
    final double minVal = this.waveform.getStep();
    // Both sliders interpolate linearly. vin runs from getStep() at progress 0 to getMaximum() at
    // full scale, and iout runs from getNominal() at 0 to getMinimum() at full scale. With max 50
    // and progress 25, vin = step + (maximum - step) * 25 / 50, the midpoint. The double product
    // is formed first, so the division is not an integer one.
    final double minCur = this.waveform.getNominal();
    // текущее напряжение
    final double vin = minVal + (this.waveform.getMaximum() - minVal) * this.vinSeekBar.getProgress()
        / this.vinSeekBar.getMax();
    // текущий ток
    final double iout = minCur + (this.waveform.getMinimum() - minCur) * this.ioutSeekBar.getProgress()
        / this.ioutSeekBar.getMax();
    // добавим сигнал
    showWaveform((String) this.waveSpinner.getSelectedItem(), vin, iout);
  }

  // добавляет сигнал на диаграму и таблицу результатов
  private void showWaveform(final String waveform, final double vin, final double iout) {
    // создаем описание сигнала
    final WaveformStats statistic = this.waveform.createParameter(waveform, vin, iout);
    // очищаем предыдущие значения
    this.chart.clearOverlays();

    // Sized to the time axis. Each sample pairs one time with a one-element value array taken from
    // the same index, so the plotted sample array must be at least as long as timeSamples.
    final ArrayList<PlotView.Sample> res = new ArrayList<>(statistic.timeSamples.length);
    // заменяем данные для активной диаграммы
    if (this.currentRadio.isChecked()) {
      // заменим подпись уровней напряжения
      this.chart.addTextBox(-1, String.join("\n", statistic.voltageSummaries), 5);
      for (int i = 0, l = statistic.timeSamples.length; i < l; i++)
        res.add(new PlotView.Sample(statistic.timeSamples[i], new double[] {
          statistic.voltageSamples[i], }));
      this.chart.setData(res, 1, 0, null, 0.0, UnitFormatter::formatSeconds, UnitFormatter::formatAmpere);
    } else {
      this.chart.addTextBox(-1, String.join("\n", statistic.currentSummaries), 5);
      for (int i = 0, l = statistic.timeSamples.length; i < l; i++)
        res.add(new PlotView.Sample(statistic.timeSamples[i], new double[] {
          statistic.currentSamples[i], }));
      this.chart.setData(res, 1, 0, null, 0.0, UnitFormatter::formatSeconds, UnitFormatter::formatVolt);
    }
    // The text line always shows the slider-derived vin and iout plus the label returned by the
    // model, whichever series is plotted.
    this.resultText.setText(getString(R.string.WavVoltCurr3, UnitFormatter.formatVolt(vin),
        UnitFormatter.formatAmpere(iout), statistic.label));
  }

  @Override
  // обрабатываем нажатие на кнопки
  public final void onClick(final View view) {
    // Only the return and help icons have their own cases. Any other clicked view redraws with the
    // current spinner and slider state.
    switch (view.getId()) {
      case R.drawable.ico_return:
        finish();
        break;
      case R.drawable.ico_help:
        UiHelper.showHelp(this, "help", "waves");
        break;
      default:
        updateWaveform();
        break;
    }
  }

  @Override
  // вызывается, когда создается Activity (после закручивания экрана или его запуска)
  protected final void onCreate(final Bundle savedInstanceState) {
    setTheme(TheApp.themeResId());
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    // Read before any view is built, because the spinner names and both slider ranges come from
    // it. If the extra is absent, the field is null and the getNames call below throws.
    this.waveform = (ParameterModel) getIntent().getSerializableExtra("Waves");

    // создаем аллигнеры для заголовков
    final LinearLayout.LayoutParams expandParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
        1f);
    final LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    // создаем меню
    final ViewGroup menu = new LinearLayout(this);
    menu.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));
    // заголовок окна
    final TextView caption = new TextView(this);
    caption.setTextAppearance(this, android.R.style.TextAppearance_DialogWindowTitle);
    caption.setText(R.string.TitleWaves);
    caption.setGravity(Gravity.CENTER);
    menu.addView(caption, expandParams);

    menu.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));

    // список доступных сигналов
    this.waveSpinner = new Spinner(this);
    this.waveSpinner.setAdapter(UiHelper.createArrayAdapter(this, this.waveform.getNames()));

    // радио-кнопки для переключения активной диаграммы
    final RadioGroup toggle = new RadioGroup(this);
    toggle.setId(1);
    toggle.setOrientation(RadioGroup.HORIZONTAL);
    this.currentRadio = createRadio(R.string.ChartLblCurr);
    // Set before any listener exists, so the first redraw already has a checked radio to branch
    // on.
    this.currentRadio.setChecked(true);
    toggle.addView(this.currentRadio);
    toggle.addView(createRadio(R.string.ChartLblVolt));
    // объединение для помещения на одну строку
    final ViewGroup selectorRow = new LinearLayout(this);
    selectorRow.addView(this.waveSpinner, expandParams);
    selectorRow.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.MATCH_PARENT));

    // диаграмма для графического отображения сигналов
    this.chart = new PlotView(this);

    // поле вывода данных для численного отображения в текстовой форме
    this.resultText = UiHelper.createHeaderView(this);

    // seek bar для регулировки входного напряжения и тока нагрузки
    final TableRow.LayoutParams comboParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
        TableRow.LayoutParams.MATCH_PARENT);
    final TableRow.LayoutParams rubberParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1f);
    final TableLayout sliderTable = new TableLayout(this);
    sliderTable.setLayoutParams(fillParams);

    final TextView label = new TextView(this);
    label.setText(R.string.ChartLblVin);
    label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    this.vinSeekBar = new SeekBar(this);
    // A maximum of 50 gives 51 positions, and each step moves vin by one fiftieth of its range.
    this.vinSeekBar.setMax(50);
    ViewGroup line = new TableRow(this);
    line.addView(label, comboParams);
    line.addView(this.vinSeekBar, rubberParams);
    sliderTable.addView(line);

    final TextView current = new TextView(this);
    current.setText(R.string.ChartLblIout);
    current.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    this.ioutSeekBar = new SeekBar(this);
    // Same resolution as the voltage slider. Each step moves iout by one fiftieth of the span
    // between getNominal() and getMinimum().
    this.ioutSeekBar.setMax(50);
    line = new TableRow(this);
    line.addView(current, comboParams);
    line.addView(this.ioutSeekBar, rubberParams);
    sliderTable.addView(line);

    // окно просмотра для объединения всех элементов управления
    final LinearLayout wrapper = new LinearLayout(this);
    wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT));
    wrapper.setOrientation(LinearLayout.VERTICAL);
    wrapper.addView(menu, fillParams);
    wrapper.addView(selectorRow, fillParams);
    // Zero height with weight 1 lets the chart take whatever vertical space the menu, selector,
    // text and slider rows leave.
    wrapper.addView(this.chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        0, 1f));
    wrapper.addView(this.resultText, fillParams);
    wrapper.addView(sliderTable, fillParams);
    
    // добавляем окно просмотра с элементами управления
    setContentView(wrapper);
    // изменение сигнала на диаграму и поведение таблицы результатов
    this.waveSpinner.setOnItemSelectedListener(this);
    // seek bar для регулировки значений
    this.vinSeekBar.setProgress(0);
    // Full scale places iout at getMinimum() on the first draw, while vin starts at getStep().
    this.ioutSeekBar.setProgress(this.ioutSeekBar.getMax());
    // The listeners are attached only after the initial setProgress calls, so those calls do not
    // redraw. The first drawing comes from the spinner reporting its initial selection once it is
    // laid out.
    this.vinSeekBar.setOnSeekBarChangeListener(this);
    this.ioutSeekBar.setOnSeekBarChangeListener(this);
  }

  @Override
  public final void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
    // A new spinner choice changes only the waveform name passed to the model. The slider
    // positions and the checked radio are kept.
    updateWaveform();
  }

  @Override
  public final void onNothingSelected(final AdapterView<?> parent) {
  }

  @Override
  public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
    // Runs for programmatic and user changes alike, because fromUser is ignored. Every slider tick
    // rebuilds the full sample list and redraws.
    updateWaveform();
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
