/**
 * Label templates, their elements, page geometry and units. Open so Jackson can read and build
 * the records when the data module saves and loads templates.
 */
open module com.caldarel.barcodelabel.model {
    requires transitive com.fasterxml.jackson.annotation;

    exports com.caldarel.barcodelabel.model;
    exports com.caldarel.barcodelabel.model.color;
    exports com.caldarel.barcodelabel.model.element;
    exports com.caldarel.barcodelabel.model.geometry;
    exports com.caldarel.barcodelabel.model.page;
    exports com.caldarel.barcodelabel.model.unit;
}
