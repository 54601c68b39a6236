package com.newland.mtype.module.common.pin;

/** Key management scheme for PIN and MAC keys. */
public enum PinManageType {
    /** master key / session key */
    MKSK,
    /** derived unique key per transaction; results carry a KSN */
    DUKPT,
    /** fixed key, Fenvetix model */
    FIXED_FENVETIX
}
