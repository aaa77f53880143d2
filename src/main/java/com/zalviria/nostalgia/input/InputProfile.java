/*
 * Holds one code for each controller input, with a getter and setter per field. The defaults map
 * confirm to A, back to B, top menu to Y, details to X, the four D-pad directions, and R3, R1 and
 * L1 to their buttons. L2 has two entries, an analog axis and a digital key, so either reporting
 * style can be matched. The setters store any int without checks, so nothing stops two inputs from
 * sharing a code or a key code from being placed in the axis field.
 */
package com.zalviria.nostalgia.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Holds the code assigned to each controller input. The defaults are Android KeyEvent codes.
 */
public class InputProfile
{
  
  private int confirmValue = KeyEvent.KEYCODE_BUTTON_A;
  private int backValue = KeyEvent.KEYCODE_BUTTON_B;
  private int topMenuValue = KeyEvent.KEYCODE_BUTTON_Y;
  private int detailsValue = KeyEvent.KEYCODE_BUTTON_X;
  private int downValue  = KeyEvent.KEYCODE_DPAD_DOWN;
  private int leftValue  = KeyEvent.KEYCODE_DPAD_LEFT;
  private int upValue    = KeyEvent.KEYCODE_DPAD_UP;
  private int rightValue = KeyEvent.KEYCODE_DPAD_RIGHT;
  private int r3Value = KeyEvent.KEYCODE_BUTTON_THUMBR;
  private int r1Value = KeyEvent.KEYCODE_BUTTON_R1;
  private int l1Value = KeyEvent.KEYCODE_BUTTON_L1;
  /**
   * Unlike the other fields, an axis id rather than a key code. It is used when L2 reports as an
   * analog trigger.
   */
  private int l2AnalogValue = MotionEvent.AXIS_LTRIGGER;
  /**
   * Used when L2 reports as a plain key.
   */
  private int l2DigitalValue = KeyEvent.KEYCODE_BUTTON_L2;
  
  public int getConfirmValue() {
    return confirmValue;
  }
  public void setConfirmValue(int confirmValue) {
    this.confirmValue = confirmValue;
  }
  
  public int getBackValue() {
    return backValue;
  }
  public void setBackValue(int backValue) {
    this.backValue = backValue;
  }
  
  public int getTopMenuValue() {
    return topMenuValue;
  }
  public void setTopMenuValue(int topMenuValue) {
    this.topMenuValue = topMenuValue;
  }
  
  public int getDetailsValue() {
    return detailsValue;
  }
  public void setDetailsValue(int detailsValue) {
    this.detailsValue = detailsValue;
  }
  
  public int getDownValue() {
    return downValue;
  }
  public void setDownValue(int downValue) {
    this.downValue = downValue;
  }
  
  public int getLeftValue() {
    return leftValue;
  }
  public void setLeftValue(int leftValue) {
    this.leftValue = leftValue;
  }
  
  public int getUpValue() {
    return upValue;
  }
  public void setUpValue(int upValue) {
    this.upValue = upValue;
  }
  
  public int getRightValue() {
    return rightValue;
  }
  public void setRightValue(int rightValue) {
    this.rightValue = rightValue;
  }
  
  public int getR3Value() {
    return r3Value;
  }
  public void setR3Value(int r3Value) {
    this.r3Value = r3Value;
  }
  
  public int getR1Value() {
    return r1Value;
  }
  public void setR1Value(int r1Value) {
    this.r1Value = r1Value;
  }
  
  public int getL1Value() {
    return l1Value;
  }
  public void setL1Value(int l1Value) {
    this.l1Value = l1Value;
  }
  
  public int getL2AnalogValue() 
  {
    return l2AnalogValue;
  }
  
  /**
   * Any int is accepted, and whether it names a real axis is left to the code that reads it.
   */
  public void setL2AnalogValue(int l2AnalogValue) 
  {
    this.l2AnalogValue = l2AnalogValue;
  }
  
  public int getL2DigitalValue() 
  {
    return l2DigitalValue;
  }
  
  public void setL2DigitalValue(int l2DigitalValue) 
  {
    this.l2DigitalValue = l2DigitalValue;
  }
}
