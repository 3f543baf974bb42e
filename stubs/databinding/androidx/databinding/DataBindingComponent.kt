// Stand-in for the interface that the data-binding compiler generates, which this build does not run:
// the app's binding classes are written by hand and take no binding component.
package androidx.databinding

interface DataBindingComponent
