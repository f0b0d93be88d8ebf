/*
 * STAND-IN for the MOGA controller SDK (a device, not rebuilt here): the pivot service's
 * interface, whose name is the action that finds the pivot app.
 */
package com.bda.controller;

public interface IControllerService {
}
