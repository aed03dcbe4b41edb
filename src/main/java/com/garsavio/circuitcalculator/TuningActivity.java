package com.garsavio.circuitcalculator;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import model.CalcException;
import model.Choice;
import model.ESeries;
import model.Solver;
import model.UnitFormatter;
import model.UnitScale;

import widgets.SelectableTable;
import widgets.UiHelper;

import java.io.Serializable;

/**
 * Screen that runs a sweep over standard component series through the Solver on a worker thread,
 * lists the rows it reports, and returns the chosen row to the caller.
 */
public final class TuningActivity extends Activity implements Solver.Listener, AdapterView.OnItemSelectedListener,
    View.OnClickListener {
  private Solver stage;
  private Spinner tuneSpinner;
  private EditText valueEdit;
  private Spinner unitSpinner;
  private EditText componentEdit;
  private ViewGroup contentLayout;
  private TextView execute;
  private SelectableTable resultTable;
  /**
   * The table the current sweep was started with; rows arriving after it was replaced are dropped.
   */
  private SelectableTable sweepTable;
  private ImageButton executeButton;
  private ImageButton stopButton;
  private ImageButton applyButton;
  private double[] resistorSeries;
  private double[] capacitorSeries;
  private double[] inductorSeries;
  /**
   * The worker thread cannot touch views, so result rows and button changes are posted through
   * this main-looper handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Volatile because the UI thread writes it and the worker thread reads it through isRunning.
   */
  private volatile boolean running = false;

  /**
   * The flag is cleared before finishing so a running sweep can observe it through isRunning.
   */
  private void closeActivity() {
    stop();
    finish();
  }

  /**
   * The flag is set before anything can throw, and the catch block clears it again, so a failed
   * start leaves nothing marked as running.
   */
  private void startTuning() {
    running = true;
    try {
      // покажем кнопку остановки
      toggleButtons(false);

      // получим параметры расчета
      final double voltage = UnitFormatter.parseScaledValue(valueEdit.getText().toString(),
          ((UnitScale) unitSpinner.getSelectedItem()).getFactor());
      // Zero or negative input is rejected before the old table is removed, so the previous
      // results stay on screen.
      if (voltage <= 0)
        throw new CalcException(getString(R.string.CalcExIncorrectInput));

      // Each run gets a new table whose columns come from choice.items, so rows from different
      // runs or choices never mix.
      contentLayout.removeView(resultTable);
      final Choice choice = (Choice) tuneSpinner.getSelectedItem();
      // создаем таблицу для хранения результатов
      resultTable = new SelectableTable(TuningActivity.this, choice.items);
      sweepTable = resultTable;
      contentLayout.addView(resultTable, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT));

      // Any new table starts with no row selected, and only this listener enables the apply
      // button.
      resultTable.setRowSelectionListener((view) -> onRowSelected(view));

      // запускаем все рассчеты в отдельном потоке
      new Thread(() -> runTuning(choice, voltage), "Tuning").start();
    } catch (final Exception ex) {
      // расчет не запущен, вернем кнопку запуска
      stop();
      // The stop button was shown at the start of this method, so it has to be swapped back here.
      toggleButtons(true);
      UiHelper.showErrorMessage(this, ex.getMessage());
    }
  }

  /**
   * Falls back to the default when the extra is absent or is not an ESeries. For example, a
   * missing "res" extra gives E96.
   */
  private ESeries getSeriesExtra(final String extra, final ESeries def) {
    final Serializable value = getIntent().getSerializableExtra(extra);
    return value instanceof ESeries ? (ESeries) value : def;
  }

  /**
   * Replaces the unit list with this choice's options, then selects the entry nearest to the help
   * value. If the help text does not parse, the spinner stays on its first entry.
   */
  private void selectNearest(final Choice choice) {
    unitSpinner.setAdapter(UiHelper.createArrayAdapter(this, choice.options));
    // выберем ближайший префикс
    try {
      unitSpinner.setSelection(UnitFormatter.pickEntry(choice.options, UnitFormatter.parseValue(choice.help), 4).ordinal());
    } catch (final NumberFormatException ignored) {
    }
  }

  // если сточка в таблице выбрана, активируем соответствующую кнопку
  private void onRowSelected(final View view) {
    // A negative index means no row is selected.
    applyButton.setEnabled(resultTable.getSelectedRow() >= 0);
  }

  /**
   * Runs on the worker thread. notifyDone is reached only if runSweep returns normally.
   */
  private void runTuning(final Choice choice, final double voltage) {
    stage.runSweep(choice.index, voltage, resistorSeries, capacitorSeries, inductorSeries, this);
    notifyDone();
  }

  public final void notifyDone() {
    // Button visibility may only change on the UI thread.
    handler.post(this::showExecuteButton);
  }

  // переключаем кнопки
  private void showExecuteButton() {
    toggleButtons(true);
  }

  // добавляет строку в таблицу результатов
  private void addResultRow(final String[] row) {
    if (resultTable == sweepTable)
      resultTable.addRow(row);
  }

  // переключает кнопки
  private void toggleButtons(final boolean idle) {
    (idle ? stopButton : executeButton).setVisibility(View.GONE);
    (idle ? executeButton : stopButton).setVisibility(View.VISIBLE);
  }

  @Override
  public final boolean isRunning() {
    return running;
  }

  @Override
  public final void onMessage(final String[] row) {
    // Rows are appended on the UI thread in the order they are posted.
    handler.post(() -> addResultRow(row));
  }

  /**
   * This only clears the flag. The sweep stops when it next checks isRunning.
   */
  public final void stop() {
    running = false;
  }

  @Override
  public final void onBackPressed() {
    closeActivity();
  }

  @Override
  protected final void onDestroy() {
    stop();
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  // обрабатываем нажатие на кнопки
  public final void onClick(final View view) {
    // View ids are the drawable ids passed to createDefaultIconButton, so each case matches its
    // icon.
    switch (view.getId()) {
      case R.drawable.ico_return:
        closeActivity();
        break;
      case R.drawable.ico_execute:
        // Focus leaves the input field before its text is read by startTuning.
        UiHelper.hideKeyboard(this);
        contentLayout.requestFocus();
        startTuning();
        break;
      case R.drawable.ico_apply:
        // получим номер выбранной строки, если она задана
        final int row = resultTable.getSelectedRow();
        // With no row selected, apply just closes and no result is set.
        if (row >= 0) {
          // получим выбор
          final Choice choice = (Choice) tuneSpinner.getSelectedItem();
          // получим ячейки результатов
          final String[] data = new String[choice.items.length];
          // Copies one cell per column of the current choice. The caller gets the choice index as
          // "tune" and the cells as "data".
          for (int i = 0; i < data.length; ++i)
            data[i] = (String) resultTable.getCellValue(row, i);
          // вернем данные и выбор
          setResult(Activity.RESULT_OK, getIntent().putExtra("tune", choice.index).putExtra("data", data));
        }
        closeActivity();
        break;
      case R.drawable.ico_help:
        UiHelper.showHelp(this, "help", "tune");
        break;
      case R.drawable.ico_stop:
        stop();
        break;
    }
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    setTheme(TheApp.themeResId());
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);

    // This extra is dereferenced right away at getOutputs, so the caller must supply it.
    stage = (Solver) getIntent().getSerializableExtra("stage");
    // получаем настройки параметров
    resistorSeries = getSeriesExtra("res", ESeries.E96).getValues();
    capacitorSeries = getSeriesExtra("cap", ESeries.E24).getValues();
    inductorSeries = getSeriesExtra("ind", ESeries.E24).getValues();

    // создаем окно параметров
    final LinearLayout.LayoutParams fillTabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);

    // основной контейнер
    final LinearLayout mainLayout = new LinearLayout(this);
    mainLayout.setOrientation(LinearLayout.VERTICAL);
    mainLayout.setLayoutParams(fillTabParams);
    contentLayout = mainLayout;

    mainLayout.addView(UiHelper.createTitleView(this, getString(R.string.TitleTuning1, getIntent()
        .getStringExtra("header"))), fillTabParams);

    // создаем главное меню
    final LinearLayout top = new LinearLayout(this);
    final LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    top.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_return, this));

    applyButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_apply, this);
    // The button stays disabled until a result row is selected.
    applyButton.setEnabled(false);
    top.addView(applyButton, topParams);

    executeButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_execute, this);
    top.addView(executeButton, topParams);
    stopButton = UiHelper.createDefaultIconButton(this, R.drawable.ico_stop, this);
    top.addView(stopButton, topParams);
    // Only one of execute and stop is visible at a time. toggleButtons keeps that rule from here
    // on.
    stopButton.setVisibility(View.GONE);
    top.addView(UiHelper.createDefaultIconButton(this, R.drawable.ico_help, this));

    mainLayout.addView(top, fillTabParams);

    // получим набор параметров для подстройки
    final Choice[] outputs = stage.getOutputs();
    // When there are no outputs, the spinners, fields and result table are never created. The
    // execute button is disabled so none of them are used.
    if ((outputs == null) || (outputs.length == 0)) {
      executeButton.setEnabled(false);
      mainLayout.addView(UiHelper.createHeaderView(this, R.string.TuneHdrNotSupported));
      setContentView(mainLayout);
      return;
    }

    // выбираем первый вариант по умолчанию
    final Choice choice = outputs[0];
    tuneSpinner = new Spinner(this);
    tuneSpinner.setAdapter(UiHelper.createArrayAdapter(this, outputs));

    // заполняем поля начальным значением для первого варианта
    componentEdit = new EditText(this);
    componentEdit.setId(1);
    componentEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // The component name is display-only and changes only with the tune choice.
    componentEdit.setFocusableInTouchMode(false);
    componentEdit.setText(choice.description);

    // добавляем поле для ввода напряжения
    valueEdit = UiHelper.createInputField(this, 2);
    valueEdit.setText(choice.help);

    // добавляем переключатель единиц измерения
    unitSpinner = new Spinner(this);
    // установим префикс по умолчанию
    selectNearest(choice);

    // добавляем параметры
    final TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);
    // первая строка - заголовок
    final TableLayout table = new TableLayout(this);
    TableRow row = new TableRow(this);
    final TableRow.LayoutParams comboParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
        TableRow.LayoutParams.MATCH_PARENT);
    final TableRow.LayoutParams expandParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1f);
    row.addView(UiHelper.createHeaderView(this, R.string.TuneHdrTune), expandParams);
    row.addView(UiHelper.createHeaderView(this, R.string.TuneHdrComp), comboParams);
    row.addView(UiHelper.createHeaderView(this, R.string.TuneHdrVal), expandParams);
    row.addView(UiHelper.createHeaderView(this, R.string.TuneHdrUnit), comboParams);
    table.addView(row, rowParams);
    // вторая строка - данные
    row = new TableRow(this);
    row.addView(tuneSpinner, expandParams);
    row.addView(componentEdit, comboParams);
    row.addView(valueEdit, expandParams);
    row.addView(unitSpinner, comboParams);
    table.addView(row, rowParams);
    mainLayout.addView(table, fillTabParams);

    // текстовое сообщение с целью
    execute = new TextView(this);
    // set message goal
    execute.setText(getString(R.string.TuneLblTarget1, choice.key));
    // добавляем сообщение как разделитель
    mainLayout.addView(execute, fillTabParams);

    // добавляем таблицу результатов
    resultTable = new SelectableTable(this, choice.items);
    mainLayout.addView(resultTable, fillTabParams);

    // выводим все на экран
    setContentView(mainLayout);
    // обрабатываем изменение выборов и назначения
    tuneSpinner.setSelected(false);
    // The selection is set without animation before the listener is attached, so it does not fire
    // onItemSelected and reset the fields just filled in.
    tuneSpinner.setSelection(0, false);
    tuneSpinner.setOnItemSelectedListener(this);
  }

  @Override
  // обработка выбора
  public final void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
    // disable apply button
    applyButton.setEnabled(false);
    // получаем выбор
    final Choice choice = (Choice) parent.getSelectedItem();

    // обновляем имя компонента
    componentEdit.setText(choice.description);
    // обновляем значение и единицы
    valueEdit.setText(choice.help);
    // Selecting all text lets typing replace the suggested value.
    valueEdit.selectAll();
    // выберем ближайший префикс
    selectNearest(choice);
    // обновляем сообщение с целью
    execute.setText(getString(R.string.TuneLblTarget1, choice.key));
    // заменяем таблицу результатов
    contentLayout.removeView(resultTable);
    // создаем таблицу для хранения результатов
    resultTable = new SelectableTable(TuningActivity.this, choice.items);
    // получаем параметры таблицы
    contentLayout.addView(resultTable, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  @Override
  public final void onNothingSelected(final AdapterView<?> parent) {
  }
}
