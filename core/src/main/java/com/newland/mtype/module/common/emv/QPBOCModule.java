package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * Every start method returns an EmvTransInfo holding the transaction's data. Timeouts are a count
 * plus a TimeUnit, so 30 with SECONDS and 30000 with MILLISECONDS mean the same wait. The
 * overloads add, in turn, qecFlag for electronic cash, a second amount (offline balance or other
 * amount) and onlyqpboc. getContactlessAid takes the same inputs as the widest start method, minus
 * onlyqpboc.
 */
public interface QPBOCModule extends Module {
    
    /**
     * 开始QPBOC交易
     * 
     * @param amount 交易金额
     * @param timeOut 交易超时时长
     * @param timeUnit 交易超时时长的时间单位
     * @return EmvTransInfo 交易信息
     */
    public EmvTransInfo startQPBOC(BigDecimal amount , long timeOut, TimeUnit timeUnit);

    /**
     * 开始QPBOC交易
     * 
     * @param amount 交易金额
     * @param timeOut 交易超时时长
     * @param timeUnit 交易超时时长的时间单位
     * @param qecFlag 是否支持电子现金交易
     * @return EmvTransInfo 交易信息
     */
    public EmvTransInfo startQPBOC(int emvTransactionFlow, int transactionType
    		, BigDecimal amount , long timeOut, TimeUnit timeUnit, boolean qecFlag);

    /**
     * 开始QPBOC交易
     * 
     * @param amount 交易金额
     * @param offLineAmount  脱机电子现金余额
     * @param timeOut 交易超时时长
     * @param timeUnit 交易超时时长的时间单位
     * @return EmvTransInfo 交易信息
     */
    public EmvTransInfo startQPBOC(int emvTransactionFlow, int transactionType
    		, BigDecimal amount , BigDecimal offLineAmount,  long timeOut, TimeUnit timeUnit,boolean qecFlag);

    /**
     * 开始QPBOC交易
     * 
     * @param amount 交易金额
     * @param otherAmount  其它金额
     * @param timeOut 交易超时时长
     * @param timeUnit 交易超时时长的时间单位
     * @return EmvTransInfo 交易信息
     */
    public EmvTransInfo startQPBOC(int emvTransactionFlow, int transactionType
    		,  BigDecimal amount , BigDecimal otherAmount,  long timeOut
    		, TimeUnit timeUnit, boolean qecFlag , boolean onlyqpboc);
    
    
    
    /**
     * 获取非接触QPBOC/电子现金AID信息
     *@param amount 交易金额
     *@param otherAmount 其它金额
     *@param timeOut 等待卡片插入的超时时间
     *@param timeUnit 交易超时时长的时间单位
     *@param qecFlag 是否支持电子现金交易（true 支持  false 不支持）
     *
     *
     * @return EmvTransInfo 交易信息
     */
    public EmvTransInfo getContactlessAid(int emvTransactionFlow, int transactionType,  BigDecimal amount , BigDecimal otherAmount,  long timeOut, TimeUnit timeUnit, boolean qecFlag);
    

    
    
    /**
     * 设置加密密钥配置
     * 
     * @param pbocEncryConfig 密钥配置
     */
    public void setPBOCEncryConfig(PBOCEncryConfig pbocEncryConfig);
    
    /**
     * 设置联机PIN配置
     * 
     * @param onlinePinConfig 联机PIN配置
     */
    public void setOnlinePinConfig(OnlinePinConfig onlinePinConfig);
    
   /**
    * 设置终端是否开启多应用选择功能
    * 
    * @param muitiAppSelectFlag 多应用选择标志
    */
   public void setMuitiAppSelectFlag(byte muitiAppSelectFlag);
   
   /**
    * 获取终端的多应用选择标志
    * 
    */
   public byte getMuitiAppSelectFlag();
   
   /**
    * 获取自定义参数
    * 
    * @return byte[] 自定义参数信息
    */
   public byte[] getCustomParams() ;

   /**
    * 设置自定义参数
    * 
    * @param customParams 自定义参数信息
    */
   public void setCustomParams(byte[] customParams);
   
	/**
	 * Each overload runs one qPBOC transaction and returns its EMV data. The wait is timeout
	 * counted in timeUnit.
	 */
	EmvTransInfo startQPBOC(EmvAlgorithmType emvAlgorithmType,
			BigDecimal AuthorisedAmount, long timeout, TimeUnit timeUnit);
	
	EmvTransInfo startQPBOC(EmvAlgorithmType emvAlgorithmType,
			int txnType,int txnFlag,BigDecimal AuthorisedAmount, long timeout, TimeUnit timeUnit);
	
	EmvTransInfo startQPBOC(EmvAlgorithmType emvAlgorithmType,
			int txnType,int txnFlag,BigDecimal AuthorisedAmount, long timeout, TimeUnit timeUnit,boolean isProtectSensitiveData);
	

}
