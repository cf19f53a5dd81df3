/**
 * Print module: exports its package and passes model-module readability on to dependents.
 */
module com.caldarel.barcodelabel.print {
    requires transitive com.caldarel.barcodelabel.model;

    requires com.caldarel.barcodelabel.render;

    exports com.caldarel.barcodelabel.print;
}
