package com.zalviria.nostalgia.input;

/**
 * Holds the code assigned to each controller input. The defaults match Android KeyEvent codes: 96
 * and 97 are BUTTON_A and BUTTON_B, and 19 to 22 are the D-pad directions.
 */
public class InputProfile
{
  
  private int confirmValue = 96;
  private int backValue = 97;
  private int top_menuValue = 100;
  private int detailsValue = 99;
  private int downValue  = 20;
  private int leftValue  = 21;
  private int upValue    = 19;
  private int rightValue = 22;
  private int r3Value = 107;
  private int r1Value = 103;
  private int l1Value = 102;
  /**
   * Unlike the other fields, 17 is MotionEvent.AXIS_LTRIGGER, an axis id rather than a key code.
   * It is used when L2 reports as an analog trigger.
   */
  private int l2AnalogValue = 17;
  /**
   * 104 is KeyEvent.KEYCODE_BUTTON_L2, used when L2 reports as a plain key.
   */
  private int l2DigitalValue = 104;
  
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
  
  public int getTop_menuValue() {
    return top_menuValue;
  }
  public void setTop_menuValue(int top_menuValue) {
    this.top_menuValue = top_menuValue;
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
