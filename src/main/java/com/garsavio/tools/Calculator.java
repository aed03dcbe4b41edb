package com.garsavio.tools;

import model.Indexed;

/**
 * A calculator of the tools list, opened by its name.
 */
public interface Calculator extends Indexed {
}
