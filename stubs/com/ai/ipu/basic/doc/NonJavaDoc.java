/*
 * Stand-in for a marker annotation of a library of the code's maker, which no registry serves.
 */
package com.ai.ipu.basic.doc;

import java.lang.annotation.Documented;

@Documented
public @interface NonJavaDoc {
}
