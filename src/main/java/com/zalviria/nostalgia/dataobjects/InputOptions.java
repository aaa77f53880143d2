/*
 * Holds the controller mapping as twelve integer fields and keeps them in a properties XML file on
 * external storage. The constructor loads that file, and writeConfigFile saves the fields back on
 * a background thread. setButton and getButton reach the fields through indices 0 to 11. A guided
 * remapping flow uses those indices with settingKeyValue as a cursor: each setCurrentKey call
 * either assigns the pressed key to the current slot or, when the slot already holds that key,
 * confirms it and moves to the next slot.
 */
package com.zalviria.nostalgia.dataobjects;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Class to handle getting and setting button configurations
 */
public class InputOptions
{
	private final static NostalgiaLogger LOGGER = new NostalgiaLogger("InputOptions", false);

	//Default Key Values
	public int aButton = KeyEvent.KEYCODE_BUTTON_A;
	public int bButton = KeyEvent.KEYCODE_BUTTON_B;
	public int xButton = KeyEvent.KEYCODE_BUTTON_X;
	public int yButton = KeyEvent.KEYCODE_BUTTON_Y;
	public int upButton = KeyEvent.KEYCODE_DPAD_UP;
	public int downButton = KeyEvent.KEYCODE_DPAD_DOWN;
	public int leftButton = KeyEvent.KEYCODE_DPAD_LEFT;
	public int rightButton = KeyEvent.KEYCODE_DPAD_RIGHT;
	public int r1Button = KeyEvent.KEYCODE_BUTTON_R1;
	public int l1Button = KeyEvent.KEYCODE_BUTTON_L1;
	/**
	 * Unlike the other defaults, this one is a MotionEvent axis id rather than a KeyEvent key
	 * code, so a stored value can mean either kind of input.
	 */
	public int l2Button = MotionEvent.AXIS_LTRIGGER;
	public int r3Click = KeyEvent.KEYCODE_BUTTON_THUMBR;

	/**
	 * Remapping cursor: it starts at slot 0, goes up to 11, then becomes 99 once all slots are
	 * confirmed. It is volatile so a thread polling getSettingKeyValue sees a step taken on
	 * another thread.
	 */
	private volatile int settingKeyValue = 0;

	public InputOptions()
	{
		// The defaults above stay only when the file cannot be opened or parsed.
		loadFromConfigFile();
	}

	/**
	 * The index order is 0 A, 1 B, 2 X, 3 Y, 4 up, 5 down, 6 left, 7 right, 8 R1, 9 L1, 10 L2, 11
	 * R3. Any other index, including the finished cursor value 99, changes nothing.
	 */
	public void setButton(int buttonValue, int keycodeValue)
	{
		switch(buttonValue)
		{
		case 0:
			setAButton(keycodeValue);
			break;
		case 1:
			setBButton(keycodeValue);
			break;
		case 2:
			setXButton(keycodeValue);
			break;
		case 3:
			setYButton(keycodeValue);
			break;
		case 4:
			setUpButton(keycodeValue);
			break;
		case 5:
			setDownButton(keycodeValue);
			break;
		case 6:
			setLeftButton(keycodeValue);
			break;
		case 7:
			setRightButton(keycodeValue);
			break;
		case 8:
			setR1Button(keycodeValue);
			break;
		case 9:
			setL1Button(keycodeValue);
			break;
		case 10:
			setL2Button(keycodeValue);
			break;
		case 11:
			setR3Click(keycodeValue);
			break;
		}
	}

	/**
	 * Uses the same index order as setButton, and returns 0 for any index outside 0 to 11.
	 */
	public int getButton(int buttonValue)
	{
		int value = 0;
		switch(buttonValue)
		{
		case 0:
			value = getAButton();
			break;
		case 1:
			value = getBButton();
			break;
		case 2:
			value = getXButton();
			break;
		case 3:
			value =  getYButton();
			break;
		case 4:
			value = getUpButton();
			break;
		case 5:
			value =  getDownButton();
			break;
		case 6:
			value =  getLeftButton();
			break;
		case 7:
			value =  getRightButton();
			break;
		case 8:
			value =  getR1Button();
			break;
		case 9:
			value =  getL1Button();
			break;
		case 10:
			value =  getL2Button();
			break;
		case 11:
			value =  getR3Click();
			break;
		}
		return value;
	}

	public boolean setCurrentKey(int keycode)
	{
		return validateCurrentKey(keycode);
	}

	/**
	 * A key takes two presses to confirm. For example, at slot 0 holding KEYCODE_BUTTON_A,
	 * pressing key K stores K and returns false. Pressing K again matches, moves the cursor to 1
	 * and returns true.
	 */
	private boolean validateCurrentKey(int keycode)
	{
		//If the key is already mapped to the current button, confirm it and move on to the next button
		if(getButton(settingKeyValue) == keycode)
		{
			// Confirming slot 11 sets the sentinel 99 instead of 12. At 99, getButton returns 0
			// and setButton ignores the call.
			if(settingKeyValue < 11)
				settingKeyValue++;
			else
				settingKeyValue = 99;
			return true;
		}
		else
		{
			setButton(settingKeyValue,keycode);
			return false;
		}
	}

	public int getSettingKeyValue()
	{
		return settingKeyValue;
	}

	public void setAButton(int aButton)
	{
		this.aButton = aButton;
	}

	public int getAButton()
	{
		return aButton;
	}

	public void setBButton(int bButton)
	{
		this.bButton = bButton;
	}

	public int getBButton()
	{
		return bButton;
	}

	public void setXButton(int xButton)
	{
		this.xButton = xButton;
	}

	public int getXButton()
	{
		return xButton;
	}

	public void setYButton(int yButton)
	{
		this.yButton = yButton;
	}

	public int getYButton()
	{
		return yButton;
	}

	public void setUpButton(int upButton)
	{
		this.upButton = upButton;
	}

	public int getUpButton()
	{
		return upButton;
	}

	public void setDownButton(int downButton)
	{
		this.downButton = downButton;
	}

	public int getDownButton()
	{
		return downButton;
	}

	public void setLeftButton(int leftButton)
	{
		this.leftButton = leftButton;
	}

	public int getLeftButton()
	{
		return leftButton;
	}

	public void setRightButton(int rightButton)
	{
		this.rightButton = rightButton;
	}

	public int getRightButton()
	{
		return rightButton;
	}

	public void setL1Button(int l1Button)
	{
		this.l1Button = l1Button;
	}

	public int getL1Button()
	{
		return l1Button;
	}

	public void setR1Button(int r1Button)
	{
		this.r1Button = r1Button;
	}

	public int getR1Button()
	{
		return r1Button;
	}

	public void setL2Button(int l2Button)
	{
		this.l2Button = l2Button;
	}

	public int getL2Button()
	{
		return l2Button;
	}

	public void setR3Click(int r3Click)
	{
		this.r3Click = r3Click;
	}

	public int getR3Click()
	{
		return r3Click;
	}

	/**
	 * Reads the file written by writeConfigFile. Each field is overwritten only if parsing
	 * succeeds.
	 */
	public void loadFromConfigFile()
	{
		FileInputStream fis = null;
		try
		{
			File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/button_mapping.xml");
			fis = new FileInputStream(file);

			Properties p = new Properties();
			p.loadFromXML(fis);

			// These property keys must match the ones used in writeConfigFile, or saved mappings
			// will not be read back.
			aButton = Integer.valueOf(String.valueOf(p.get("aButton")));
			bButton = Integer.valueOf(String.valueOf(p.get("bButton")));
			xButton = Integer.valueOf(String.valueOf(p.get("xButton")));
			yButton = Integer.valueOf(String.valueOf(p.get("yButton")));
			upButton = Integer.valueOf(String.valueOf(p.get("upButton")));
			downButton = Integer.valueOf(String.valueOf(p.get("downButton")));
			leftButton = Integer.valueOf(String.valueOf(p.get("leftButton")));
			rightButton = Integer.valueOf(String.valueOf(p.get("rightButton")));
			l1Button = Integer.valueOf(String.valueOf(p.get("l1Button")));
			r1Button = Integer.valueOf(String.valueOf(p.get("r1Button")));
			l2Button = Integer.valueOf(String.valueOf(p.get("l2Button")));
			r3Click = Integer.valueOf(String.valueOf(p.get("r3Click")));
		}
		catch (IOException e)
		{
			// On an IOException no field has been assigned yet, so every mapping keeps its current
			// value.
			LOGGER.error(e);
		}
		finally
		{
			if(fis != null)
				try
			{
					fis.close();
			}
			catch (IOException e)
			{
				LOGGER.error(e);
			}
		}
	}

	/**
	 * Returns at once, because the file work runs on a new thread. The fields are read when that
	 * thread runs, not at call time.
	 */
	public void writeConfigFile()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					FileOutputStream fos = null;
					try
					{
						File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/");
						// Creates the folder first, so opening the file below does not fail on a
						// fresh install.
						if(!file.exists())
							file.mkdirs();
						String comment = "\n---------------------------------------------------\n| Nostalgia Controller Config File" +
								"\n| Modifying these values incorrectly can" +
								"\n| make Nostalgia unusable until it is" +
								"\n| corrected." +
								"\n---------------------------------------------------\n";

						Properties p = new Properties();
						p.setProperty("aButton", String.valueOf(aButton));
						p.setProperty("bButton", String.valueOf(bButton));
						p.setProperty("xButton", String.valueOf(xButton));
						p.setProperty("yButton", String.valueOf(yButton));
						p.setProperty("upButton", String.valueOf(upButton));
						p.setProperty("downButton", String.valueOf(downButton));
						p.setProperty("leftButton", String.valueOf(leftButton));
						p.setProperty("rightButton", String.valueOf(rightButton));
						p.setProperty("l1Button", String.valueOf(l1Button));
						p.setProperty("r1Button", String.valueOf(r1Button));
						p.setProperty("l2Button", String.valueOf(l2Button));
						p.setProperty("r3Click", String.valueOf(r3Click));

						file = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/button_mapping.xml");
						fos = new FileOutputStream(file);
						p.storeToXML(fos, comment);
						fos.close();
						// Cleared after a successful close so that the finally block does not
						// close the stream a second time.
						fos = null;
					}
					catch (IOException e)
					{
						LOGGER.error("Failed to write controller button mapping file");
						LOGGER.error(e);
					}
					finally
					{
						if(fos != null)
							try
						{
								fos.close();
						}
						catch (IOException e)
						{
							LOGGER.error(e);
						}
					}
				}
				catch(Exception e)
				{
					// Catches runtime errors from the thread, such as a storage lookup failure, so
					// they are logged instead of ending the thread uncaught.
					LOGGER.error("Failed to write controller button mapping file");
					LOGGER.error(e);
				}
			}
		}).start();
	}
}
