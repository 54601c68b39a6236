package com.newland.mtype.module.common.emv;

import com.newland.mtype.Module;

import java.util.List;
import java.util.Set;

/**
 * Emv认证
 * <p>
 * 类 名：EmvModule
 */
public interface EmvModule extends Module {

    /**
     * 获取置顶的标签对应的 tag详情。
     *
     * @param tag
     * @return
     */
    public EmvTagRef getSystemSupportTagRef(int tag);


    /**
     * 删除公钥
     *
     * @param rid 认证中心公钥索引
     * @return
     */
    public boolean clearAllCAPublicKey(byte[] rid);

    /**
     * 删除公钥
     *
     * @param rid              认证中心公钥索引
     * @param publicKeyIndexes 公钥的index
     * @return
     */
    public boolean deleteCAPublicKey(byte[] rid, int publicKeyIndexes);

    /**
     * 获取指定的index的公钥
     *
     * @param rid           认证中心公钥索引
     * @param publicKeyIndex 公钥的index
     * @return CAPublicKey
     */
    public CAPublicKey fetchSpecifiedCAPublicKey(byte[] rid, int publicKeyIndex);

    /**
     * 设置一个公钥
     *
     * @param rid        认证中心公钥索引
     * @param CAPublicKey 公钥
     * @return boolean ,true表示成功
     */
    public boolean addCAPublicKey(byte[] rid, CAPublicKey CAPublicKey);

    /**
      * 添加CA公钥表,支持原始数据
     * @param object
     * @return
     */
    public boolean addCAPublicKeyWithDataSource(byte[] object);

    /**
     * 获取所有的公钥
     *
     * @return List<CAPublicKey>
     */
    public List<CAPublicKey> fetchAllCAPublicKey();

    /**
     * 清除所有AID配置
     *
     * @return
     */
    public boolean clearAllAID();

    /**
     * 添加AID
     *
     * @param AIDConfig
     * @return
     */
    public boolean addAID(AIDConfig AIDConfig);

    /**
     * 添加AID
     *
     * @param object
     * @return
     */
    boolean addAIDWithDataSource(byte[] object);

    /**
     * 删除AID
     *
     * @param aid
     * @return
     */
    public boolean deleteAID(byte[] aid);

    /**
     * 获取指定的AID的配置信息
     *
     * @param aid
     * @return AIDConfig
     */
    public AIDConfig fetchSpecifiedAID(byte[] aid);

    /**
     * 获取所有的AID配置
     *
     * @return List<AIDConfig>
     */
    public List<AIDConfig> fetchAllAID();

    /**
     * 设置终端参数
     *
     * @param TerminalParamConfig
     * @return
     */
    public boolean setTrmnlParams(TerminalConfig TerminalParamConfig);

    /**
     * 设置联机PIN的配置参数
     *
     * @param onlinePinConfig
     */
    public void setOnlinePinConfig(OnlinePinConfig onlinePinConfig);


    /**
     * 实现按入参寻卡
     * @return
     */
    public EmvCardInfo getAccountInfo(Set<Integer> tags);

    /**
     * 获取一个EMV控制器
     *
     * @return
     */
    public EmvTransController getEmvTransController(EmvControllerListener listener);


    /**
     * 查询内核交易数据
     * @param object
     * @return
     */
    public byte[] fetchLastTradeInfo(byte[] object);

    /** The methods below do the same as those above, on the kernel of the given algorithm type. */
    public boolean clearAllCAPublicKey(EmvAlgorithmType algorithmType, byte[] rid);

    public boolean deleteCAPublicKey(EmvAlgorithmType algorithmType, byte[] rid, int publicKeyIndex);

    public boolean addCAPublicKey(EmvAlgorithmType algorithmType, byte[] rid, CAPublicKey caPublicKey);

    public boolean clearAllAID(EmvAlgorithmType algorithmType);

    public boolean addAID(EmvAlgorithmType algorithmType, AIDConfig aidConfig);

    public boolean deleteAID(EmvAlgorithmType algorithmType, byte[] aid);

    public boolean setTrmnlParams(EmvAlgorithmType algorithmType, TerminalConfig terminalConfig);

    public EmvCardInfo getAccountInfo(EmvAlgorithmType algorithmType, Set<Integer> tags);

    public EmvTransController getEmvTransController(EmvAlgorithmType algorithmType, EmvControllerListener listener);

}
