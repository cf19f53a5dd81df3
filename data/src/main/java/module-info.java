/**
 * Data contracts, record-data expansion, and JSON persistence for templates.
 */
module com.caldarel.barcodelabel.data {
    // Transitive because public signatures here expose model types such as LabelTemplate.
    requires transitive com.caldarel.barcodelabel.model;
    requires com.fasterxml.jackson.databind;
    requires com.fasterxml.jackson.datatype.jsr310;

    exports com.caldarel.barcodelabel.data;
}
