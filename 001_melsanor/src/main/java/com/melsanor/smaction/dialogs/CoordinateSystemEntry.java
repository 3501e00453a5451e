package com.melsanor.smaction.dialogs;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.util.Orderable;

// This class describes properties of a particular coordinate system.
//

class CoordinateSystemEntry implements Orderable {
    CoordinateSystem system;     // associated coordinate system
    CoordinateSystem reference;  // reference, in its correct world coordinates
    Object tag;                  // arbitrary application-defined tag
    private final SMVueCoordinateSystemDialog dialog;

// -----------------------------------------------------------------------
//
// This constructor assigns the three instance variables (system, reference, tag).
//
// </table>
// </table>
// Arg         Type        Purpose
// system      CoordinateSystem    the coordinate system
// reference   CoordinateSystem    the reference system with a correct world coordinates
// tag         Object              arbitrary arguments
// </table>
//
// -----------------------------------------------------------------------

    public CoordinateSystemEntry(SMVueCoordinateSystemDialog dialog, CoordinateSystem system,
                                 CoordinateSystem reference, Object tag) {
        this.dialog = dialog;
        this.system = system;
        this.reference = reference;
        this.tag = tag;
    }

// -----------------------------------------------------------------------
//
// This method (Orderable) returns a boolean telling whether the entry is
// less than or equal to the entry to which it is being compared.  The
// comparison is done on the basis of the coordinate system IDs.
//
// </table>
// </table>
// Arg         Type        Purpose
// orderable   Orderable    the entry to which it is being compared
// </table>
//
// </table>
// Type        returns TF
// boolean     
// </table>
//
// -----------------------------------------------------------------------

    public boolean le(Orderable orderable) {
        // Entries are ordered by ascending coordinate system ID; the argument must be a
        // CoordinateSystemEntry.
        return system.getID() <= ((CoordinateSystemEntry) orderable).system.getID();
    }

// -----------------------------------------------------------------------
//
// This method returns the coordinate system name,
// which will be used to represent this object in a text-based display such
// as a list box.
//
// </table>
// </table>
// Type        returns the coordinate system name
// String      
// </table>
//
// -----------------------------------------------------------------------

    public String toString() {
        // Delegates to the system, so the system must not be null.
        return system.toString();
    }
}
