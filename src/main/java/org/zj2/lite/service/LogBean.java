/*
 * Gives each subclass a logger named after its runtime class.
 */
package org.zj2.lite.service;

import org.slf4j.Logger;
import org.zj2.lite.service.util.SafeLogUtil;

public class LogBean {

	protected final Logger log = SafeLogUtil.getLogger(getClass());
	
}
