package kd.fi.ap.mservice;

import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * Base of the payable app's settle templates: each subclass names its settle relation and how
 * its assistant bills are written back.
 */
public abstract class AbstractApSettleService extends AbstractSettleTemplate {

}
