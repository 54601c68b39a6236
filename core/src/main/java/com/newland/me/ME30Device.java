/*
 * Registers the ME30 set of twelve standard modules, including an LCD and a buzzer but no printer
 * or file I/O, and no extension modules; both key-sound methods throw
 * UnsupportedOperationException.
 */
package com.newland.me;

import com.newland.me.module.buzzer.BuzzerModule;
import com.newland.me.cardreader.CardReaderModule;
import com.newland.me.emv.EmvModuleImpl;
import com.newland.me.emv.QpbocModuleImpl;
import com.newland.me.iccard.ICCardModule2;
import com.newland.me.keyboard.KeyBoardModule;
import com.newland.me.lcd.LcdModule;
import com.newland.me.indicator.IndicatorLightModule;
import com.newland.me.module.nccard.NcCardModule;
import com.newland.me.pin.PinInputModule;
import com.newland.me.module.k.SecurityModuleImpl;
import com.newland.me.module.swiper.SwiperModule;
import com.newland.mtype.ModuleType;
import com.newland.mtypex.comm.CommChannel;

/**
 * ME30设备的硬件抽象类,负责模块的组织
 *
 */
public class ME30Device extends AbstractMESeriesDevice {

	/**
	 * 构造,同时进行模块组织
	 * @param comm 通讯通道
	 */
	public ME30Device(CommChannel comm) {
		// initModules is not called here because the superclass constructor already runs it once,
		// before this constructor's body.
		super(comm);
	}
	
	@Override
	protected void initModules(){
		standardModules.put(ModuleType.COMMON_LCD, new LcdModule(this));
		standardModules.put(ModuleType.COMMON_KEYBOARD, new KeyBoardModule(this));
		standardModules.put(ModuleType.COMMON_CARDREADER, new CardReaderModule(this));
		// This is the com.newland.me.pin class, the one imported in this file.
		standardModules.put(ModuleType.COMMON_PININPUT, new PinInputModule(this));
		standardModules.put(ModuleType.COMMON_SWIPER, new SwiperModule(this));
		standardModules.put(ModuleType.COMMON_INDICATOR_LIGHT, new IndicatorLightModule(this));
		standardModules.put(ModuleType.COMMON_ICCARD, new ICCardModule2(this));
		standardModules.put(ModuleType.COMMON_SECURITY, new SecurityModuleImpl(this));
		standardModules.put(ModuleType.COMMON_EMV, new EmvModuleImpl(this));
		standardModules.put(ModuleType.COMMON_NCCARD, new NcCardModule(this));
		standardModules.put(ModuleType.COMMON_QPBOC, new QpbocModuleImpl(this));

		// The map keeps one module per type, so a second put with the same type would replace this
		// entry.
		standardModules.put(ModuleType.COMMON_BUZZER, new BuzzerModule(this));
		
	}

	@Override
	public void turnoffKeySound() {
		// Key sound cannot be toggled on this model, so callers must expect
		// UnsupportedOperationException from either switch.
		throw new UnsupportedOperationException();
	}

	@Override
	public void turnOnKeySound() {
		throw new UnsupportedOperationException();
	}
	
}
