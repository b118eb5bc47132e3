/*
 * Severity levels printed in the bracketed level field of TdLogger lines.
 */
package mirevel.log;

public enum TdLoggerLevel {
	DEBUG, INFO, ERROR
}
