package com.ixtavik.project.sender;

/**
 * Transport of the media stream, in the order of BJCastSender.BJCAST_TRAN_TYPE_UDP (0) and
 * BJCAST_TRAN_TYPE_TCP (1). TCP goes with the weak-network feature.
 */
public enum TranType {
    UDP,
    TCP
}
