/*
 * Gives implementers a single query for their selected state.
 */
package unnamed;

interface Selectable {

    boolean isSelected();

}
