/*
 * Declares an empty public class with no members.
 */
package com.dravolor.widget.resident;

public class TwitterWidget {
}
