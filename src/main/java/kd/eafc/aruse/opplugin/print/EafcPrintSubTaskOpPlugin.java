/*
 * Empty operation service plug-in that inherits every hook unchanged.
 */
package kd.eafc.aruse.opplugin.print;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class EafcPrintSubTaskOpPlugin extends AbstractOperationServicePlugIn {
}
