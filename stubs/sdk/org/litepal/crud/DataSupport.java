/*
 * Stand-in for LitePal's model base class (org.litepal.crud.DataSupport). The app only extends
 * it (PushReciver.PushMessage) and calls none of its members.
 */
package org.litepal.crud;

public class DataSupport {
}
