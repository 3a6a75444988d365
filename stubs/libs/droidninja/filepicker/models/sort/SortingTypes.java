// Stand-in for Android-FilePicker's SortingTypes (droidninja.filepicker 2.1.x, not served here).
// Java, because an entry called "name" clashes with a Kotlin enum's own name property.
package droidninja.filepicker.models.sort;

public enum SortingTypes {
    name, none
}
