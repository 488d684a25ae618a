package kd.fi.arapcommon.service.match;

/**
 * Matches the rows of a refund or renote settlement (named by class name in AssignSettleParam).
 */
public class RefundAndRenoteSettleMatchService {
}
