/*
 * Base for actions whose inputs arrive packed in an Android Bundle; each subclass implements
 * execute.
 */
package com.allaza.quabefen.network;

import android.os.Bundle;

public abstract class Command {

    public abstract void execute(Bundle arguments);
}
