package kd.fi.arapcommon.service.freeze;

/**
 * Freeze of the payments of a refund or renote.
 */
public class RefundAndRenoteFreezeService extends AbstractFinApPrePayFreezeService {
}
