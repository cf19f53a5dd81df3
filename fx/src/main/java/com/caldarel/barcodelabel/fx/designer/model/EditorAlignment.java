/*
 * The ways selected elements can be lined up: three horizontal, three vertical.
 */
package com.caldarel.barcodelabel.fx.designer.model;

public enum EditorAlignment { LEFT, HORIZONTAL_CENTER, RIGHT, TOP, VERTICAL_CENTER, BOTTOM }
