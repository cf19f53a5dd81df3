/*
 * Functional contract that turns a RenderRequest into output of type T or throws RenderException.
 */
package com.caldarel.barcodelabel.render;

@FunctionalInterface
public interface LabelRenderer<T> {
    T render(RenderRequest request) throws RenderException;
}
