/*
 * Implements IController with empty start and stop for subclasses to override.
 */
package com.zaltator.app.controller;

public class BaseController implements IController {
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
