/*
 * Gives folders the CoreBeanDesigner operations and adds none of its own.
 */
package com.brinera.calcmgr.interfaces;

public interface FolderDesigner  extends CoreBeanDesigner{
}
