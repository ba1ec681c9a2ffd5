/*
 * Empty sub-interface of the DOM Document, used as the type of proxies from
 * DocumentProxy.createExportDocumentProxy.
 */
package com.brinera.calcmgr.xml;

import org.w3c.dom.Document;

public interface ExportDocument extends Document {

}
