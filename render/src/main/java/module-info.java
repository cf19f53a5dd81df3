/**
 * Exports the render API; the transitive requires gives its users the model types too.
 */
module com.caldarel.barcodelabel.render {
    requires transitive com.caldarel.barcodelabel.model;

    exports com.caldarel.barcodelabel.render;
}
