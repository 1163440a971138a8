package common;

/**
 * The files name DateUtil2 also as DateUtil: one class, this name kept for their calls.
 */
public class DateUtil extends DateUtil2 {
}
