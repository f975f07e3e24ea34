/*
 * Declares the start and stop pair that controllers implement.
 */
package com.zaltator.app.controller;

public interface IController {
    public void start();
    public void stop();
}
