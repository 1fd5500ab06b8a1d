/*
 * Empty class that has no members or behavior of its own.
 */
package com.apptimize;

class Placeholder
{
}
