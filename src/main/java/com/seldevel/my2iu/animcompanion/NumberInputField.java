package com.seldevel.my2iu.animcompanion;

import elemental.dom.Element;
import elemental.events.Event;
import elemental.events.EventListener;
import elemental.html.InputElement;

import org.solneren.my2iu.gradients.elemental.DoubleFormatter;
import org.solneren.my2iu.gradients.elemental.WindowFrame;

/**
 * Displays a numeric input field that shows a formatted number and
 * supports editing of the value. Also includes some error handling for
 * invalid values.
 */
public class NumberInputField extends GenericHtmlWindow
{
  Element parent;
  Runnable onValChanged;
  InputElement input;
  DoubleFormatter decimalFormat;
  boolean isInFocus = false;
  /**
   * The last value that parsed successfully or was set through setValue. Invalid text never
   * overwrites it.
   */
  double val;
  
  public NumberInputField(WindowFrame win, DoubleFormatter decimalFormat, Runnable onValChanged)
  {
    super(win);
    this.decimalFormat = decimalFormat;
    this.onValChanged = onValChanged;
  }
  
  public void attach(Element parent)
  {
    this.parent = parent;
    input = doc.createInputElement();
    input.getStyle().setWidth(5, "em");
    parent.appendChild(input);
    addListener(util.addEventListener("focus", input, new EventListener() {
      @Override
      public void handleEvent(Event evt) {
        input.getStyle().clearBorderColor();
        isInFocus = true;
      }
    }));
    // Valid input is passed on at every keystroke. Invalid input only turns the border red and
    // leaves val unchanged.
    addListener(util.addEventListener("input", input, new EventListener() {
      @Override
      public void handleEvent(Event evt) {
        if (readInput()) {
          input.getStyle().clearBorderColor();
          onValChanged.run();
        }
        else
        {
          input.getStyle().setBorderColor("red");
        }
      }
    }));
    addListener(util.addEventListener("blur", input, new EventListener() {
      @Override
      public void handleEvent(Event evt) {
        // A valid value was already reported by the input handler. On blur, the text is always
        // reformatted from val, which discards invalid text.
        if (!readInput())
        {
          // The input was invalid, so val still holds the last valid
          // value; notify listeners with that value
          onValChanged.run();
        }
        updateInput();
        input.getStyle().clearBorderColor();
        isInFocus = false;
      }
    }));
  }
  
  private boolean readInput()
  {
    try
    {
      // Empty or non-numeric text throws and is reported as false. Strings such as "NaN",
      // "Infinity" or "1e3" are accepted.
      val = Double.parseDouble(input.getValue());
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }
  
  private void updateInput()
  {
    String formatted = decimalFormat.format(val);
    // Clean up -0 issue
    try
    {
      // If a small negative value such as -0.001 formats as a negative zero like "-0.00", it
      // parses equal to 0, so the text shows a plain zero instead. val keeps the exact value.
      if (Double.parseDouble(formatted) == 0)
      {
        formatted = decimalFormat.format(0);
      }
    }
    catch (NumberFormatException e)
    {
      // Just ignore this
    }
    input.setValue(formatted);
  }
  
  /** 
   * Returns the current value of the input box. If the input box contains
   * an invalid value, the field will keep the original value.
   */
  public double getValue()
  {
    return val;
  }
  
  public void updateValue(double val)
  {
    setValue(val);
  }
  
  /**
   * Does not run onValChanged; only user edits notify.
   */
  public void setValue(double val)
  {
    this.val = val;
    updateInput();
  }
  
  public static NumberInputField createForInteger(WindowFrame win, Element parent, 
      Runnable onValChanged)
  {
    return createFor(win, parent, win.createNoDecimalFormatter(), onValChanged);
  }
  
  public static NumberInputField createForOneDecimal(WindowFrame win, Element parent, 
      Runnable onValChanged)
  {
    return createFor(win, parent, win.createOneDecimalFormatter(), onValChanged);
  }
  
  public static NumberInputField createForTwoDecimal(WindowFrame win, Element parent, 
      Runnable onValChanged)
  {
    return createFor(win, parent, win.createTwoDecimalFormatter(), onValChanged);
  }
  
  public static NumberInputField createForThreeDecimal(WindowFrame win, Element parent, 
      Runnable onValChanged)
  {
    return createFor(win, parent, win.createThreeDecimalFormatter(), onValChanged);
  }

  /**
   * The field is attached to parent straight away.
   */
  public static NumberInputField createFor(WindowFrame win, Element parent, 
      DoubleFormatter decimals, Runnable onValChanged)
  {
    NumberInputField field = new NumberInputField(win, decimals, onValChanged);
    field.attach(parent);
    return field;
  }
}
