package kd.fi.arapcommon.service.freeze;

/**
 * Unfreeze of the payments of a cancelled refund or renote.
 */
public class CancelRefundAndRenoteUnFreezeService extends AbstractFinApPrePayFreezeService {
}
