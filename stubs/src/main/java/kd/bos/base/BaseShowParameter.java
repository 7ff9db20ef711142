/* Stand-in for the host platform: the show parameter of a base-data form (opened like a bill). */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
