/*
 * Wraps an existing DOM Document in a JDK dynamic proxy so it can be passed around as one of the
 * empty Document sub-interfaces: ImportDocument, ExportDocument or DeployDocument. Each factory
 * method builds a new handler around the given document, then creates a proxy that implements only
 * the requested interface. Every call on the proxy is forwarded by reflection to the wrapped
 * document, so the proxy behaves exactly like the document it holds.
 */
package com.brinera.calcmgr.xml;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.w3c.dom.Document;

public class DocumentProxy implements InvocationHandler {

    protected Document document;

    public DocumentProxy(Document document) {
        this.document = document;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(document, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the exception the document itself
            // threw, such as a DOMException, rather than InvocationTargetException.
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    public static ImportDocument createImportDocumentProxy(Document document) {
        InvocationHandler handler = new DocumentProxy(document);
        return (ImportDocument) Proxy.newProxyInstance(ImportDocument.class.getClassLoader(),
                new Class[]{ImportDocument.class}, handler);
    }

    public static ExportDocument createExportDocumentProxy(Document document) {
        InvocationHandler handler = new DocumentProxy(document);
        return (ExportDocument) Proxy.newProxyInstance(ExportDocument.class.getClassLoader(),
                new Class[]{ExportDocument.class}, handler);
    }

    public static DeployDocument createDeployDocumentProxy(Document document) {
        InvocationHandler handler = new DocumentProxy(document);
        return (DeployDocument) Proxy.newProxyInstance(DeployDocument.class.getClassLoader(),
                new Class[]{DeployDocument.class}, handler);
    }
}
