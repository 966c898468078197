/*
 * Describes a libGDX Table as rows of cells that can be read from XML, written back to XML and
 * turned into a live Table. read builds Row and Cell descriptors from nested row and cell
 * elements. Each row's parent is set after the row is read, so its cells can reach the table.
 * doCreateActor walks the rows in order, starting one table row per Row and adding one libGDX cell
 * per Cell, and each Cell keeps its live cell for later edits. A Cell property change updates that
 * live cell and revalidates the table, while inserts and removals reset the Table and rebuild it
 * from the descriptors.
 */
package com.belvivio.ui.screens.actors;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader.Element;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.DenormalizedSizeVector;
import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public class TableDescriptor extends ActorDescriptor
{

    /**
     * One table cell: layout settings plus at most one content descriptor. _cell is the live
     * libGDX cell and is null until create runs.
     */
    public static class Cell implements IDescriptor
    {
        /**
         * Owning table, set through setParent. Cell.apply uses it to relayout after a change and
         * skips that step while it is null.
         */
        private TableDescriptor                         _table;

        /**
         * The single content descriptor, or null for an empty cell. A new addChild replaces it.
         */
        private IDescriptor                             _content;

        /**
         * Replaced on each create, so after a rebuild it points at the cell in the reset table.
         */
        private com.badlogic.gdx.scenes.scene2d.ui.Cell<?> _cell;

        /**
         * Axes a cell fills or expands along. The same enum serves both settings.
         */
        public enum FillDirection
        {
            none,
            horizontal,
            vertical,
            both;

            /**
             * An absent attribute or "false" gives none, and "true" gives both. Any other value
             * must be an enum name, or valueOf throws IllegalArgumentException. write emits the
             * enum name, so a cell read with "true" is written back as "both".
             */
            public static FillDirection fromXml(Element element, String property)
            {
                String value = element.getAttribute(property, "false");
                if ("false".equals(value))
                {
                    return FillDirection.none;
                }
                if ("true".equals(value))
                {
                    return FillDirection.both;
                }
                return FillDirection.valueOf(value);
            }
        }

        /**
         * Columns spanned. The default 1 is neither written nor applied on create.
         */
        public int               colspan  = 1;

        public FillDirection     fill     = FillDirection.none;

        public FillDirection     expand   = FillDirection.none;

        /**
         * Padding on all sides. In applyAll any nonzero padLeft, padRight, padTop or padBottom is
         * applied after it and overrides that one side.
         */
        public int               pad      = 0;

        public int               padLeft  = 0;

        public int               padRight = 0;

        public int               padTop   = 0;

        public int               padBottom= 0;

        public Alignment         align    = Alignment.center;

        /**
         * Fixed width and height, passed through getActualX and getActualY with the screen before
         * reaching the cell. A component of 0 means unset and leaves the library default in place.
         */
        public DenormalizedSizeVector size     = new DenormalizedSizeVector();

        /**
         * Maximum width and height, where 0 means no limit is set.
         */
        public DenormalizedSizeVector maxSize     = new DenormalizedSizeVector();

        /**
         * addAtIndex is ignored because a cell holds one child. With a live cell, the new
         * content's actor replaces the old one at once; otherwise the next create picks it up.
         */
        @Override
        public void addChild(Screen screen, IDescriptor descriptor, int addAtIndex)
        {
            _content = descriptor;
            if (_cell != null)
            {
                _cell.setActor(screen.parseActor(_content));
            }
        }

        /**
         * Pushes one changed property onto the live cell and then relayouts the table. Before
         * create nothing happens, because applyAll sets every value later. Any property name, even
         * one not listed here, still leads to a revalidate.
         */
        @Override
        public void apply(Screen screen, String property)
        {
            if (_cell != null)
            {
                if ("colspan".equals(property))
                {
                    _cell.colspan(colspan);
                }
                else if ("fill".equals(property))
                {
                    // The earlier fill is cleared first, so only the new directions stay.
                    _cell.fill(false, false);
                    switch (fill)
                    {
                        case both:
                            _cell.fill();
                            break;
                        case horizontal:
                            _cell.fillX();
                            break;
                        case vertical:
                            _cell.fillY();
                            break;
                        default:
                            break;
                    }
                }
                else if ("expand".equals(property))
                {
                    // The earlier expand is cleared first, so only the new directions stay.
                    _cell.expand(false, false);
                    switch (expand)
                    {
                        case both:
                            _cell.expand();
                            break;
                        case horizontal:
                            _cell.expandX();
                            break;
                        case vertical:
                            _cell.expandY();
                            break;
                        default:
                            break;
                    }
                }
                else if ("pad".equals(property))
                {
                    // Cell.pad sets all four sides at once, overriding any single-side padding set
                    // earlier.
                    _cell.pad(pad);
                }
                else if ("padLeft".equals(property))
                {
                    _cell.padLeft(padLeft);
                }
                else if ("padRight".equals(property))
                {
                    _cell.padRight(padRight);
                }
                else if ("padTop".equals(property))
                {
                    _cell.padTop(padTop);
                }
                else if ("padBottom".equals(property))
                {
                    _cell.padBottom(padBottom);
                }
                else if ("align".equals(property))
                {
                    _cell.align(align.getValue());
                }
                else if("size".equals(property))
                {
                    // A zero width clears an earlier fixed width. Cell.width sets min, pref and
                    // max together, so all three go back to Cell.defaults(). The max is left alone
                    // when maxSize.x still claims it.
                    if(size.x != 0)
                    {
                        _cell.width(size.getActualX(screen));
                    }
                    else
                    {
                        _cell.minWidth(com.badlogic.gdx.scenes.scene2d.ui.Cell.defaults().getMinWidthValue());
                        _cell.prefWidth(com.badlogic.gdx.scenes.scene2d.ui.Cell.defaults().getPrefWidthValue());
                        if(maxSize.x == 0)
                        {
                            _cell.maxWidth(com.badlogic.gdx.scenes.scene2d.ui.Cell.defaults().getMaxWidthValue());
                        }
                    }
                    // The same reset, applied to the height axis.
                    if(size.y != 0)
                    {
                        _cell.height(size.getActualY(screen));
                    }
                    else
                    {
                        _cell.minHeight(com.badlogic.gdx.scenes.scene2d.ui.Cell.defaults().getMinHeightValue());
                        _cell.prefHeight(com.badlogic.gdx.scenes.scene2d.ui.Cell.defaults().getPrefHeightValue());
                        if(maxSize.y == 0)
                        {
                            _cell.maxHeight(com.badlogic.gdx.scenes.scene2d.ui.Cell.defaults().getMaxHeightValue());
                        }
                    }
                }
                else if("maxSize".equals(property))
                {
                    // A zero limit restores the default max rather than keeping the last limit.
                    if(maxSize.x != 0)
                    {
                        _cell.maxWidth(maxSize.getActualX(screen));
                    }
                    else
                    {
                        _cell.maxWidth(com.badlogic.gdx.scenes.scene2d.ui.Cell.defaults().getMaxWidthValue());
                    }
                    if(maxSize.y != 0)
                    {
                        _cell.maxHeight(maxSize.getActualY(screen));
                    }
                    else
                    {
                        _cell.maxHeight(com.badlogic.gdx.scenes.scene2d.ui.Cell.defaults().getMaxHeightValue());
                    }
                }
                // Revalidating keeps the cell objects and only recomputes the layout, so it is
                // cheaper than a rebuild.
                if(_table != null)
                {
                    _table.revalidate(screen);
                }
            }
        }

        /**
         * Sets only values that differ from a fresh cell's defaults, since table.add already
         * starts from those; align is always set. size comes before maxSize because width and
         * height also set the max. For example, width 100 with maxWidth 60 first sets max to 100,
         * then lowers it to 60.
         */
        public void applyAll(Screen screen, com.badlogic.gdx.scenes.scene2d.ui.Cell<?> cell)
        {
            if(colspan != 1)
            {
                cell.colspan(colspan);
            }
            switch (fill)
            {
                case both:
                    cell.fill();
                    break;
                case horizontal:
                    cell.fillX();
                    break;
                case vertical:
                    cell.fillY();
                    break;
                default:
                    break;
            }
            switch (expand)
            {
                case both:
                    cell.expand();
                    break;
                case horizontal:
                    cell.expandX();
                    break;
                case vertical:
                    cell.expandY();
                    break;
                default:
                    break;
            }
            if(pad != 0)
            {
                cell.pad(pad);
            }
            if(padLeft != 0)
            {
                cell.padLeft(padLeft);
            }
            if(padRight != 0)
            {
                cell.padRight(padRight);
            }
            if(padTop != 0)
            {
                cell.padTop(padTop);
            }
            if(padBottom != 0)
            {
                cell.padBottom(padBottom);
            }
            cell.align(align.getValue());
            if(size.x != 0)
            {
                cell.width(size.getActualX(screen));
            }
            if(size.y != 0)
            {
                cell.height(size.getActualY(screen));
            }
            if(maxSize.x != 0)
            {
                cell.maxWidth(maxSize.getActualX(screen));
            }
            if(maxSize.y != 0)
            {
                cell.maxHeight(maxSize.getActualY(screen));
            }
        }
        
        /**
         * A cell may hold any actor descriptor type.
         */
        @Override
        public Class[] getValidChildTypes()
        {
            return ActorDescriptor.ActorType.getDescriptorClasses();
        }

        public Cell()
        {
        };

        /**
         * Copies layout settings only. Content, parent and live cell stay empty, so the copy is
         * detached until it is added and created.
         */
        public Cell(Cell that)
        {
            this.colspan = that.colspan;
            this.fill = that.fill;
            this.expand = that.expand;
            this.pad = that.pad;
            this.padLeft = that.padLeft;
            this.padRight = that.padRight;
            this.padTop = that.padTop;
            this.padBottom = that.padBottom;
            this.align = that.align;
            this.size.set(that.size);
            this.maxSize.set(that.maxSize);
        }

        /**
         * Appends this cell to the end of the table's current row, so cells must be created in row
         * order after table.row(). When parseActor yields no actor, a blank cell is added, which
         * keeps later cells in their columns.
         */
        public void create(Screen screen, Table table)
        {
            _cell = null;
            Actor actor = screen.parseActor(_content);
            if (actor != null)
            {
                _cell = table.add(actor);
            }
            else
            {
                _cell = table.add();
            }
            // Applying every stored setting here lets a rebuilt table get its full layout back.
            applyAll(screen, _cell);
        }

        /**
         * Zero or one child, returned in a new array.
         */
        @Override
        public IDescriptor[] getChildren()
        {
            return _content != null ? new IDescriptor[] { _content } : new IDescriptor[0];
        }

        /**
         * Resets every setting from the element, with absent attributes falling back to defaults,
         * so no earlier values survive a reread. An align value that is not an Alignment name
         * throws from valueOf. Only the first child element becomes content; without children the
         * previous _content is kept.
         */
        @Override
        public void read(Element element)
        {
            colspan = element.getIntAttribute("colspan", 1);
            fill = FillDirection.fromXml(element, "fill");
            expand = FillDirection.fromXml(element, "expand");
            pad = element.getIntAttribute("pad", 0);
            padLeft = element.getIntAttribute("padLeft", 0);
            padRight = element.getIntAttribute("padRight", 0);
            padTop = element.getIntAttribute("padTop", 0);
            padBottom = element.getIntAttribute("padBottom", 0);
            align = Alignment.valueOf(element.getAttribute("align", "center"));
            size = new DenormalizedSizeVector(element.getFloatAttribute("width", 0),
                                              element.getFloatAttribute("height", 0));
            maxSize = new DenormalizedSizeVector(element.getFloatAttribute("maxWidth", 0),
                                                 element.getFloatAttribute("maxHeight", 0));
            if (element.getChildCount() > 0)
            {
                _content = createDescriptor(element.getChild(0));
            }
        }

        /**
         * Matches by identity, so any other descriptor is ignored. The live cell stays in the
         * table but holds no actor.
         */
        @Override
        public void removeChild(Screen screen, IDescriptor child)
        {
            if (_content == child)
            {
                _content = null;
                if (_cell != null)
                {
                    _cell.setActor(null);
                }
            }
        }

        public void setParent(TableDescriptor table)
        {
            _table = table;
        }

        @Override
        public String toString()
        {
            return "Cell";
        }

        /**
         * Writes a cell element carrying only non-default settings, which read turns back into the
         * same values. Width and height attributes appear only when positive. The content is
         * nested and popped so that cell stays the open element; the caller pops cell itself.
         */
        @Override
        public XmlWriter write(XmlWriter xml) throws IOException
        {
            XmlWriter cell = xml.element("cell");
            if (colspan != 1)
            {
                cell.attribute("colspan", colspan);
            }
            if(fill != FillDirection.none)
            {
                cell.attribute("fill", fill.toString());
            }
            if (expand != FillDirection.none)
            {
                cell.attribute("expand", expand.toString());
            }
            if (pad != 0)
            {
                cell.attribute("pad", pad);
            }
            if (padLeft != 0)
            {
                cell.attribute("padLeft", padLeft);
            }
            if (padRight != 0)
            {
                cell.attribute("padRight", padRight);
            }
            if (padTop != 0)
            {
                cell.attribute("padTop", padTop);
            }
            if (padBottom != 0)
            {
                cell.attribute("padBottom", padBottom);
            }
            if (align != null)
            {
                cell.attribute("align", align);
            }
            if(size.x > 0)
            {
                cell.attribute("width", size.x);
            }
            if(size.y > 0)
            {
                cell.attribute("height", size.y);
            }
            if(maxSize.x > 0)
            {
                cell.attribute("maxWidth", maxSize.x);
            }
            if(maxSize.y > 0)
            {
                cell.attribute("maxHeight", maxSize.y);
            }
            
            if (_content != null)
            {
                _content.write(cell).pop();
            }
            return cell;
        }
    }

    /**
     * An ordered list of cells forming one table row. It has no live object of its own: its cells
     * attach straight to the owning table's Table.
     */
    public static class Row implements IDescriptor
    {
        /**
         * Owning table. It must be set before addChild or removeChild, which both call into it.
         */
        private TableDescriptor _table;

        private Array<Cell>     _cells = new Array<Cell>(Cell.class);

        @Override
        public void addChild(Screen screen, IDescriptor descriptor, int addAtIndex)
        {
            // A child that is not a Cell throws ClassCastException. The parent is set first so the
            // cell's later apply calls can relayout the table.
            Cell cell = (Cell) descriptor;
            cell.setParent(_table);
            // An index of -1 means append. Appending to the last row can extend the live table
            // directly, while an insert or an append to an earlier row needs a full rebuild.
            if (addAtIndex == -1 && _table._rows.peek() == this)
            {
                // Live cells go onto the Table's last row, which is this row because it is last in
                // _rows.
                _cells.add(cell);
                Actor actor = _table.getActor();
                if(actor != null)
                {
                    cell.create(screen, (Table)actor);
                }
            }
            else
            {
                // -1 also maps to the end here; with 3 cells, the new cell is inserted at index 3.
                _cells.insert(addAtIndex == -1 ? _cells.size : addAtIndex, cell);
                _table.rebuild(screen);
            }
        }

        @Override
        public void apply(Screen screen, String property)
        {
            // Rows have no properties of their own, so an edit aimed at a row is treated as a
            // programming error.
            throw new RuntimeException("Row should never have apply called.");
        }

        @Override
        public IDescriptor[] getChildren()
        {
            return _cells.toArray(IDescriptor.class);
        }

        /**
         * Replaces the cell list from the cell children only, skipping other child names. Parents
         * are not set here; TableDescriptor.read calls setParent afterwards.
         */
        @Override
        public void read(Element element)
        {
            _cells = new Array<Cell>(Cell.class);
            for (Element cellElement : element.getChildrenByName("cell"))
            {
                Cell cell = new Cell();
                cell.read(cellElement);
                _cells.add(cell);
            }
        }

        /**
         * Removes by identity, then rebuilds the whole table so the remaining cells move into
         * place.
         */
        @Override
        public void removeChild(Screen screen, IDescriptor child)
        {
            _cells.removeValue((Cell) child, true);
            _table.rebuild(screen);
        }

        /**
         * Passes the parent to the current cells, so it must run after read, which replaces them.
         */
        public void setParent(TableDescriptor table)
        {
            _table = table;
            for (Cell cell : _cells)
            {
                cell.setParent(table);
            }
        }

        @Override
        public String toString()
        {
            return "Row";
        }

        /**
         * Each cell element is popped after writing, and the row element is left open for the
         * caller.
         */
        @Override
        public XmlWriter write(XmlWriter xml) throws IOException
        {
            XmlWriter row = xml.element("row");
            for (Cell cell : _cells)
            {
                cell.write(row).pop();
            }
            return row;
        }
        
        @Override
        public Class[] getValidChildTypes()
        {
            return new Class[] { Cell.class };
        }
    }

    /**
     * Rows in display order; live rows are created in this order.
     */
    private Array<Row>       _rows = new Array<Row>(Row.class);

    public boolean           debug;

    public boolean           fillParent;

    /**
     * Background drawable, resolved through the screen each time it is applied.
     */
    public DrawableReference background = new DrawableReference();

    public TableDescriptor()
    {
    }

    /**
     * Starts a new table row and then appends each cell in order, so one Row maps to one row of
     * the Table.
     */
    private void createRow(Screen screen, Table table, Row row)
    {
        table.row();
        for (Cell cell : row._cells)
        {
            cell.create(screen, table);
        }
    }

    /**
     * Appending builds just the new row on the live table. Inserting at an index needs a rebuild,
     * because a libGDX Table only adds cells at its end.
     */
    @Override
    public void addChild(Screen screen, IDescriptor descriptor, int addAtIndex)
    {
        Row row = (Row) descriptor;
        row.setParent(this);
        if (addAtIndex == -1)
        {
            _rows.add(row);
            Actor actor = getActor();
            if(actor != null)
            {
                createRow(screen, (Table)actor, row);
            }
        }
        else
        {
            _rows.insert(addAtIndex, row);
            rebuild(screen);
        }
    }

    /**
     * Runs the inherited handling first, then updates debug and background in place. Any other
     * property, including ones only the base class knows, rebuilds the table.
     */
    @Override
    public void apply(Screen screen, String property)
    {
        super.apply(screen, property);
        Table table = (Table) getActor();
        if (table != null)
        {
            if ("debug".equals(property))
            {
                if (debug)
                {
                    table.debug();
                }
                else
                {
                    // debug() only switches lines on, so turning them off needs the explicit none
                    // mode.
                    table.debug(Table.Debug.none);
                }
            }
            else if ("background".equals(property))
            {
                table.setBackground(background.getDrawable(screen));
            }
            else
            {
                rebuild(screen);
            }
        }
    }

    /**
     * Fills a reset or new Table from the descriptors. fillParent is set either way, because
     * resetting the Table does not clear it.
     */
    protected void buildTable(Table table, Screen screen)
    {
        for (Row row : _rows)
        {
            createRow(screen, table, row);
        }
        table.setBackground(background.getDrawable(screen));
        if (fillParent)
        {
            table.setFillParent(true);
        }
        else
        {
            table.setFillParent(false);
        }
        if (debug)
        {
            table.debug();
        }
    }

    /**
     * Find a cell definition with the given content.
     * 
     * Searches through the cells of all rows for cells that hold the given
     * descriptor or a reference to an actor with its name.
     * Returns the first match found, or null.
     */
    public Cell cellDescriptorFor(ActorDescriptor actor)
    {
        for (Row row : _rows)
        {
            for (Cell cell : row._cells)
            {
                if (cell._content == actor)
                {
                    return cell;
                }
                if (cell._content instanceof ActorReferenceDescriptor
                        && ((ActorReferenceDescriptor) cell._content).actorName.equals(actor.name))
                {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new Table, and each Cell records its new live cell during buildTable.
     */
    @Override
    public Actor doCreateActor(Screen screen)
    {
        Table table = new Table();
        buildTable(table, screen);
        return table;
    }

    /**
     * A new array holding the rows in order.
     */
    @Override
    public IDescriptor[] getChildren()
    {
        return _rows.toArray(IDescriptor.class);
    }

    @Override
    public Class[] getValidChildTypes()
    {
        return new Class[] { Row.class };
    }

    /**
     * Reads base attributes first, then the background (empty when absent), fillParent and the
     * rows, replacing any earlier rows. Each row gets its parent only after its own read, because
     * read creates the cells that setParent reaches.
     */
    @Override
    public void read(Element element)
    {
        super.read(element);
        background = new DrawableReference(element.getAttribute("background", ""));
        fillParent = element.getBooleanAttribute("fillParent", false);
        _rows = new Array<Row>(Row.class);
        for (Element rowElement : element.getChildrenByName("row"))
        {
            Row row = new Row();
            row.read(rowElement);
            row.setParent(this);
            _rows.add(row);
        }
    }

    /**
     * Does nothing before the actor exists. reset drops every cell and table setting, buildTable
     * recreates them from the descriptors, and setSize reapplies the size through the base class.
     */
    protected void rebuild(Screen screen)
    {
        Actor result = getActor();
        if (result != null)
        {
            Table table = (Table) result;
            table.reset();
            buildTable(table, screen);
            setSize(screen, result);
        }
    }

    /**
     * The row's parent is cleared before removal, and the table is rebuilt so later rows move up.
     */
    @Override
    public void removeChild(Screen screen, IDescriptor child)
    {
        Row row = (Row) child;
        row.setParent(null);
        _rows.removeValue(row, true);
        rebuild(screen);
    }

    /**
     * Recomputes the layout of the existing cells now, through invalidate then validate, without
     * recreating them, and then reapplies the size. Does nothing before the actor exists.
     */
    protected void revalidate(Screen screen)
    {
        Actor result = getActor();
        if(result != null)
        {
            Table table = (Table)result;
            table.invalidate();
            table.validate();
            setSize(screen, result);
        }
    }
    
    /**
     * Writes base attributes, then background and fillParent unconditionally, then one nested row
     * element per row. The table element stays open for the caller.
     */
    @Override
    public XmlWriter write(XmlWriter xml) throws IOException
    {
        XmlWriter table = super.write(xml);
        table.attribute("background", background);
        table.attribute("fillParent", fillParent);
        for (Row row : _rows)
        {
            row.write(table).pop();
        }
        return table;
    }

}
