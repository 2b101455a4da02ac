/*
 * Stand-in for the SSH API's key constraints: the sources create one for each key they add and set
 * none, so it holds nothing.
 */
package com.maverick.agent;

public class KeyConstraints {
}
