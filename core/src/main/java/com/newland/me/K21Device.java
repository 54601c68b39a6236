/*
 * Registers the K21 module set of thirteen standard modules, with no LCD and no extension modules,
 * and turns the key sound on and off by sending a KeySoundCommand to the device.
 */
package com.newland.me;

import com.newland.me.cmd.device.KeySoundCommand;
import com.newland.me.module.buzzer.BuzzerModule;
import com.newland.me.cardreader.CardReaderModule;
import com.newland.me.emv.EmvModuleImpl;
import com.newland.me.emv.QpbocModuleImpl;
import com.newland.me.pininput.PinInputModule;
import com.newland.me.iccard.ICCardModule2;
import com.newland.me.keyboard.KeyBoardModule;
import com.newland.me.indicator.IndicatorLightModule;
import com.newland.me.module.nccard.NcCardModule;
import com.newland.me.module.printer.PrinterModule;
import com.newland.me.module.k.SecurityModuleImpl;
import com.newland.me.module.swiper.SwiperModule;
import com.newland.mtype.ModuleType;
import com.newland.mtypex.comm.CommChannel;

/**
 * K21设备的硬件抽象类,负责模块的组织
 *
 */
public class K21Device extends AbstractMESeriesDevice {

	/**
	 * 构造,同时进行模块组织
	 * @param comm 通讯通道
	 */
	public K21Device(CommChannel comm) {
		super(comm);
		initModules();
	}
	
	@Override
	protected void initModules(){
		standardModules.put(ModuleType.COMMON_KEYBOARD, new KeyBoardModule(this));
		standardModules.put(ModuleType.COMMON_CARDREADER, new CardReaderModule(this));
		// Written out in full because the imported simple name PinInputModule refers to
		// com.newland.me.pininput, the class registered under EXTERNAL_PININPUT below.
		standardModules.put(ModuleType.COMMON_PININPUT, new com.newland.me.pin.PinInputModule(this));
		standardModules.put(ModuleType.COMMON_SWIPER, new SwiperModule(this));
		standardModules.put(ModuleType.COMMON_ICCARD, new ICCardModule2(this));
		standardModules.put(ModuleType.COMMON_SECURITY, new SecurityModuleImpl(this));
		standardModules.put(ModuleType.COMMON_EMV, new EmvModuleImpl(this));
		standardModules.put(ModuleType.COMMON_NCCARD, new NcCardModule(this));
		standardModules.put(ModuleType.COMMON_QPBOC, new QpbocModuleImpl(this));
		standardModules.put(ModuleType.COMMON_PRINTER, new PrinterModule(this));
		standardModules.put(ModuleType.COMMON_BUZZER, new BuzzerModule(this));
		

		// This is the imported com.newland.me.pininput class, distinct from the one under
		// COMMON_PININPUT.
		standardModules.put(ModuleType.EXTERNAL_PININPUT, new PinInputModule(this));

		standardModules.put(ModuleType.COMMON_INDICATOR_LIGHT, new IndicatorLightModule(this));
	}

	@Override
	public void turnoffKeySound() {
		// The command carries no reply value that is used here; the call completes when execute
		// returns.
		KeySoundCommand cmd = KeySoundCommand.turnOff();
		execute(cmd);
	}

	@Override
	public void turnOnKeySound() {
		KeySoundCommand cmd = KeySoundCommand.turnOn();
		execute(cmd);
	}
	
	

}
