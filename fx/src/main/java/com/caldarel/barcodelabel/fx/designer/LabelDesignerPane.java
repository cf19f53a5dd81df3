/*
 * Provides a label template editor: a toolbar on top, a split body of element palette, scrollable
 * canvas workspace and properties panel, and a status bar with panel toggles, snap and zoom. Every
 * edit goes through a TemplateEditSession, and setTemplate builds a fresh session and
 * DesignerCanvas for each template it is given. The session listener republishes the template
 * property, updates the undo and redo buttons, refreshes the property fields and rewrites the
 * status text. refreshProperties copies the primary selection into the fields, and applyProperties
 * sends them back through session calls. Remembered panel widths become split-pane divider
 * positions through placeDividers and panelWidths. Templates are read and written as JSON through
 * TemplateJsonService.
 */
package com.caldarel.barcodelabel.fx.designer;

import com.caldarel.barcodelabel.data.TemplateJsonService;
import com.caldarel.barcodelabel.fx.designer.model.EditorAlignment;
import com.caldarel.barcodelabel.fx.designer.model.TemplateEditSession;
import com.caldarel.barcodelabel.fx.i18n.Counted;
import com.caldarel.barcodelabel.fx.i18n.UiLanguage;
import com.caldarel.barcodelabel.fx.i18n.UiTexts;
import com.caldarel.barcodelabel.model.LabelTemplate;
import com.caldarel.barcodelabel.model.element.BarcodeElement;
import com.caldarel.barcodelabel.model.element.ElementFrame;
import com.caldarel.barcodelabel.model.element.ImageElement;
import com.caldarel.barcodelabel.model.element.ImageFit;
import com.caldarel.barcodelabel.model.element.LabelElement;
import com.caldarel.barcodelabel.model.element.ShapeElement;
import com.caldarel.barcodelabel.model.element.ShapeType;
import com.caldarel.barcodelabel.model.element.Symbology;
import com.caldarel.barcodelabel.model.element.TextAlignment;
import com.caldarel.barcodelabel.model.element.TextElement;
import com.caldarel.barcodelabel.model.geometry.DimensionsMm;
import com.caldarel.barcodelabel.model.geometry.InsetsMm;
import com.caldarel.barcodelabel.model.geometry.RectMm;
import com.caldarel.barcodelabel.model.page.PageDefinition;
import com.caldarel.barcodelabel.model.page.SheetLayout;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Label editor with a canvas, an element palette and a properties panel.
 */
public final class LabelDesignerPane extends BorderPane {
    /**
     * Localized strings for the chosen language; every caption goes through t(), so this must be
     * set before any control text is assigned.
     */
    private final UiTexts texts;
    /**
     * Holds the session's latest template; the session listener sets it after every change, and
     * callers only get the read-only view.
     */
    private final ReadOnlyObjectWrapper<LabelTemplate> template = new ReadOnlyObjectWrapper<>(this, "template");
    /**
     * The same VBox is filled by createPropertiesPanel and handed out by propertiesPanel();
     * selectionTitle shows the primary element's frame name.
     */
    private final VBox propertiesPanel = new VBox(10); private final Label selectionTitle = new Label();
    /**
     * The number fields are read with parse() when applying and written with format() when
     * refreshing. contentField holds the text template, barcode data template or image source,
     * depending on the selected element's type.
     */
    private final TextField xField=numberField(),yField=numberField(),widthField=numberField(),heightField=numberField(),rotationField=numberField(),contentField=new TextField(),fontSizeField=numberField();
    /**
     * Its text is replaced on every refresh by contentCaption, so the empty start value is never
     * shown once a template is set.
     */
    private final Label contentLabel=caption("");
    /** Opens a file picker that fills the content field with an image file URI. */
    private final Button browseImageButton=new Button("",new FontIcon(Feather.FOLDER));
    /**
     * Only enabled when an image is primary; the constructor gives it a converter that shows
     * localized "fit." names.
     */
    private final ComboBox<ImageFit> imageFitField=new ComboBox<>(FXCollections.observableArrayList(ImageFit.values()));
    /** Editable list of common font families. */
    private final ComboBox<String> fontFamilyField=new ComboBox<>(FXCollections.observableArrayList("Arial","Tahoma","Verdana","Times New Roman","Courier New","Segoe UI"));
    /**
     * Read back as #RRGGBB through toHex, so any alpha the picker holds is dropped.
     */
    private final ColorPicker colorField=new ColorPicker();
    /**
     * The three alignment toggles share textAlignGroup, so at most one is selected; bold and
     * italic are independent.
     */
    private final ToggleButton boldToggle=new ToggleButton("B"),italicToggle=new ToggleButton("I"),alignLeftToggle=new ToggleButton(),alignCenterToggle=new ToggleButton(),alignRightToggle=new ToggleButton();
    private final ToggleGroup textAlignGroup=new ToggleGroup();
    /**
     * Mirror the primary element's frame locked and visible flags and are written back by
     * setLockedVisible.
     */
    private final CheckBox locked=new CheckBox(),visible=new CheckBox();
    /**
     * Button labels change with the pending undo or redo action; status shows selection counts,
     * file results and errors.
     */
    private final Button undoButton=new Button(),redoButton=new Button(); private final Label status=new Label();
    /** Full-height work area: palette | canvas | properties. Panels are opened from the status bar. */
    private final SplitPane body=new SplitPane();
    /**
     * The first two add or remove side panels through layoutBody; snap is forwarded to the current
     * canvas.
     */
    private final CheckBox showElements=new CheckBox(),showProperties=new CheckBox(),snap=new CheckBox();
    private final Slider zoom=new Slider(.5,2.5,1);
    /**
     * Both panels are built once in createSidePanels. The widths are the last positive widths the
     * user gave each panel while it was open; they start at the panels' preferred widths and feed
     * placeDividers.
     */
    private VBox toolbox; private ScrollPane propertiesScroll;
    private double toolboxWidth=190, propertiesWidth=300;
    /** Suppresses the width listeners so opening a panel cannot record that panel's 0px width. */
    private boolean placingPanels;
    /**
     * workspace hosts the canvas inside a StackPane. session and canvas are replaced on each
     * setTemplate. refreshingProperties is true while refreshProperties writes the fields, and
     * applyProperties returns at once while it is set.
     */
    private final ScrollPane workspace = new ScrollPane(); private TemplateEditSession session; private DesignerCanvas canvas; private boolean refreshingProperties;
    /** Creates the editor with an empty default template. */
    public LabelDesignerPane(){this(UiLanguage.ARABIC);}
    /**
     * Texts are loaded here only to name the default template; the delegated constructor loads
     * them again for the pane itself.
     */
    public LabelDesignerPane(UiLanguage language){this(defaultTemplate(UiTexts.load(LabelDesignerPane.class,"messages",language)),language);}
    /** @param initialTemplate template to edit */
    public LabelDesignerPane(LabelTemplate initialTemplate){this(initialTemplate,UiLanguage.ARABIC);}
    /**
     * Order matters: texts first because every caption uses t(); the status bar is built before
     * setTemplate so snap is already selected and the first canvas starts with snap on;
     * setTemplate runs last because its listener touches the toolbar and property controls.
     */
    public LabelDesignerPane(LabelTemplate initialTemplate,UiLanguage language){
        this.texts=UiTexts.load(LabelDesignerPane.class,"messages",language);
        // The whole pane takes the orientation the language reports.
        setNodeOrientation(language.orientation());
        selectionTitle.setText(t("designer.noSelection"));
        browseImageButton.setTooltip(new Tooltip(t("designer.browse")));
        alignLeftToggle.setText(t("designer.textLeft")); alignCenterToggle.setText(t("designer.textCenter")); alignRightToggle.setText(t("designer.textRight"));
        locked.setText(t("designer.locked")); visible.setText(t("designer.visible")); status.setText(t("designer.ready"));
        // fromString returns null; the combo box is only given values from setValue in
        // refreshProperties, so no text is converted back.
        imageFitField.setConverter(new StringConverter<>(){@Override public String toString(ImageFit value){return value==null?"":t("fit."+value.name());}@Override public ImageFit fromString(String value){return null;}});
        getStyleClass().add("label-designer-pane");setTop(createToolbar());
        // Builds the palette, workspace and properties scroll and their listeners before body is
        // placed in the center.
        createSidePanels();
        setCenter(body); setBottom(createStatusBar());
        // The stylesheet is added only if the resource exists on the class path.
        setTemplate(initialTemplate);loadStylesheet();
    }
    /**
     * Reports the language the texts were loaded in.
     */
    public UiLanguage language(){return texts.language();}
    public LabelTemplate getTemplate(){return template.get();} public ReadOnlyObjectProperty<LabelTemplate> templateProperty(){return template.getReadOnlyProperty();}
    /**
     * A new session replaces the old one, so undo, redo and selection start from the new session
     * and the old canvas is dropped from the workspace. Zoom and snap carry over from the status
     * bar controls. A double click on the canvas opens the properties panel and focuses the
     * content field, but only when refreshProperties left that field enabled (a text, barcode or
     * image is primary). The final calls fill the buttons and fields once, without waiting for a
     * session change.
     */
    public void setTemplate(LabelTemplate value){session=new TemplateEditSession(value);canvas=new DesignerCanvas(session,texts);canvas.setZoom(zoom.getValue());canvas.setSnapEnabled(snap.isSelected());workspace.setContent(new StackPane(canvas));canvas.addEventFilter(MouseEvent.MOUSE_CLICKED,event->{if(event.getClickCount()==2&&!contentField.isDisabled()){showProperties.setSelected(true);contentField.requestFocus();contentField.selectAll();}});session.addListener(()->{template.set(session.template());updateHistoryButtons();refreshProperties();int selected=session.selection().size();status.setText(selected==0?t("designer.noSelection"):t("designer.selected",texts.count(Counted.ELEMENTS,selected)));});template.set(value);updateHistoryButtons();refreshProperties();}
    VBox propertiesPanel(){return propertiesPanel;}
    ScrollPane workspace(){return workspace;}
    /**
     * Returns a copy, so callers cannot change the split pane's items.
     */
    List<Node> bodyItems(){return List.copyOf(body.getItems());}

    private void createSidePanels(){
        // The minimum width here is also subtracted from the total in placeDividers so the canvas
        // keeps at least this much room.
        workspace.getStyleClass().add("designer-workspace");workspace.setPannable(true);workspace.setMinWidth(160);
        // The pannable workspace takes the focus on every press that reaches it. This handler runs
        // after that, so a press on the label's empty space leaves the focus on the canvas and its
        // shortcuts keep working.
        workspace.setOnMousePressed(event->{if(event.getTarget()==canvas||canvas.getChildren().contains(event.getTarget()))canvas.requestFocus();});
        // Bounds for the palette's width; placeDividers starts from the remembered width and the
        // minimum set here.
        toolbox=createToolbox();toolbox.setMinWidth(120);toolbox.setMaxWidth(500);
        // Fit-to-width makes the properties panel follow the scroll pane's width; a horizontal bar
        // appears only when the pane is narrower than the panel's content.
        propertiesScroll=new ScrollPane(createPropertiesPanel());propertiesScroll.setFitToWidth(true);propertiesScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);propertiesScroll.getStyleClass().add("designer-properties-scroll");propertiesScroll.setMinWidth(200);propertiesScroll.setMaxWidth(700);
        // Panels keep their width when the window grows; the canvas takes the new space.
        SplitPane.setResizableWithParent(toolbox,false);SplitPane.setResizableWithParent(propertiesScroll,false);
        // Style class for the split body.
        body.getStyleClass().add("designer-body");
        // A width is remembered only while the panel is in the body, not while layoutBody is
        // reflowing, and only when positive, so a removed or not yet laid out panel never
        // overwrites the user's width.
        toolbox.widthProperty().addListener((p,oldW,newW)->{if(!placingPanels&&body.getItems().contains(toolbox)&&newW.doubleValue()>0)toolboxWidth=newW.doubleValue();});
        propertiesScroll.widthProperty().addListener((p,oldW,newW)->{if(!placingPanels&&body.getItems().contains(propertiesScroll)&&newW.doubleValue()>0)propertiesWidth=newW.doubleValue();});
        // The split pane has no width until its first layout, so this listener places the dividers then.
        body.widthProperty().addListener((p,oldW,newW)->{if(oldW.doubleValue()<=0&&newW.doubleValue()>0)placeDividers();});
        // Both toggles start selected, so the body first opens with all three parts.
        showElements.setText(t("designer.showElements"));showProperties.setText(t("designer.showProperties"));
        showElements.setSelected(true);showProperties.setSelected(true);
        showElements.selectedProperty().addListener((p,oldValue,shown)->layoutBody());
        showProperties.selectedProperty().addListener((p,oldValue,shown)->layoutBody());
        // Initial placement; if the body has no width yet, placeDividers returns and the body
        // width listener places the dividers later.
        layoutBody();
     }
    /** Rebuilds the body as  [palette] + [canvas] + [properties]  in that order, whichever subset is open. */
    private void layoutBody(){
        // Set for the whole reflow so setAll and the divider moves cannot feed transient widths
        // into toolboxWidth or propertiesWidth; finally clears it even if placing fails.
        placingPanels=true;
        try{
            List<Node> nodes=new ArrayList<>();
            if(showElements.isSelected())nodes.add(toolbox);
            nodes.add(workspace);
            if(showProperties.isSelected())nodes.add(propertiesScroll);
            // setAll keeps the fixed order palette, canvas, properties for any subset, so divider
            // 0 always belongs to the left edge of the canvas.
            body.getItems().setAll(nodes);
            placeDividers();
        }finally{placingPanels=false;}
    }
    private void placeDividers(){
        // Divider positions are fractions of this width, so the pixel widths are divided by it
        // below.
        double total=body.getWidth();
        if(total<=0)return;   // not laid out yet; the width listener places them later
        boolean left=body.getItems().contains(toolbox);
        boolean right=body.getItems().contains(propertiesScroll);
        // The open panels share the room left beside the canvas's minimum width.
        double[] fit=panelWidths(total-workspace.getMinWidth(),left?toolboxWidth:0,left?toolbox.getMinWidth():0,right?propertiesWidth:0,right?propertiesScroll.getMinWidth():0);
        // Continuing the example: start is 190/1000 = 0.19 and end is 1 - 300/1000 = 0.70, so the
        // canvas spans 0.19 to 0.70.
        double start=fit[0]/total,end=1-fit[1]/total;
        if(left&&right)body.setDividerPositions(start,Math.max(start,end));   // max(): never swap the two dividers
        else if(left)body.setDividerPositions(start);
        else if(right)body.setDividerPositions(end);
    }
    /** Shrinks both panel widths proportionally, never below their minimums, when they exceed the room. */
    static double[] panelWidths(double room,double left,double leftMin,double right,double rightMin){
        // A negative room counts as 0, so the panels must give up all their width before minimums
        // are applied.
        double need=left+right-Math.max(0,room);
        // The panels fit, so nothing shrinks; this also covers both widths being 0, so sum below
        // is never 0.
        if(need<=0)return new double[]{left,right};
        double sum=left+right;
        // Each panel gives up a share of the excess equal to its share of the total width, then is
        // raised back to its minimum.
        return new double[]{Math.max(leftMin,left-need*left/sum),Math.max(rightMin,right-need*right/sum)};
    }

    /**
     * IOException from writing reaches the caller; only a successful write updates the status with
     * the file name.
     */
    public void save(Path path) throws IOException { new TemplateJsonService().write(path,getTemplate()); status.setText(t("designer.saved",path.getFileName()));}
    /**
     * The dialog has no owner when the pane is not yet in a scene. Cancel leaves everything as it
     * was. A read failure keeps the current template and session and shows the error message in
     * the status bar.
     */
    private void openFile(){FileChooser chooser=new FileChooser();chooser.setTitle(t("designer.openTitle"));chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(t("designer.templateFilter"),"*.json"));File file=chooser.showOpenDialog(getScene()!=null?getScene().getWindow():null);if(file==null)return;try{setTemplate(new TemplateJsonService().read(file.toPath()));status.setText(t("designer.opened",file.getName()));}catch(IOException exception){status.setText(t("designer.openFailed",exception.getMessage()));}}
    /**
     * The suggested file name is the template's name plus .json; write errors from save are shown
     * in the status bar.
     */
    private void saveFile(){FileChooser chooser=new FileChooser();chooser.setTitle(t("designer.saveTitle"));chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(t("designer.templateFilter"),"*.json"));chooser.setInitialFileName(getTemplate().name()+".json");File file=chooser.showSaveDialog(getScene()!=null?getScene().getWindow():null);if(file==null)return;try{save(file.toPath());}catch(IOException exception){status.setText(t("designer.saveFailed",exception.getMessage()));}}

    /**
     * Every button acts on the current session through a lambda, so it keeps working after
     * setTemplate swaps the session. Cut is copy then delete. The order buttons act on the primary
     * selection. The top, middle and bottom buttons reuse the left, center and right icons turned
     * 90 degrees. setButtonIcon turns each one into an icon-only button whose text becomes the
     * tooltip.
     */
    private ToolBar createToolbar(){Button open=button(t("designer.open"),this::openFile),saveAs=button(t("designer.saveAs"),this::saveFile);undoButton.setOnAction(e->session.undo());redoButton.setOnAction(e->session.redo());Button copy=button(t("designer.copy"),()->session.copySelected()),cut=button(t("designer.cut"),()->{session.copySelected();session.deleteSelected();}),paste=button(t("designer.paste"),()->session.pasteClipboard()),duplicate=button(t("designer.duplicate"),()->session.duplicateSelected(2)),delete=button(t("designer.delete"),()->session.deleteSelected());Button left=button(t("designer.alignLeft"),()->session.align(EditorAlignment.LEFT)),center=button(t("designer.alignHorizontalCenter"),()->session.align(EditorAlignment.HORIZONTAL_CENTER)),right=button(t("designer.alignRight"),()->session.align(EditorAlignment.RIGHT)),top=button(t("designer.alignTop"),()->session.align(EditorAlignment.TOP)),middle=button(t("designer.alignVerticalCenter"),()->session.align(EditorAlignment.VERTICAL_CENTER)),bottom=button(t("designer.alignBottom"),()->session.align(EditorAlignment.BOTTOM));Button toFront=button(t("designer.bringToFront"),()->session.bringToFront(session.primarySelection())),forward=button(t("designer.bringForward"),()->session.bringForward(session.primarySelection())),backward=button(t("designer.sendBackward"),()->session.sendBackward(session.primarySelection())),toBack=button(t("designer.sendToBack"),()->session.sendToBack(session.primarySelection()));setButtonIcon(open,Feather.FOLDER);setButtonIcon(saveAs,Feather.SAVE);setButtonIcon(undoButton,Feather.ROTATE_CCW);setButtonIcon(redoButton,Feather.ROTATE_CW);setButtonIcon(cut,Feather.SCISSORS);setButtonIcon(copy,Feather.COPY);setButtonIcon(paste,Feather.CLIPBOARD);setButtonIcon(duplicate,Feather.PLUS_SQUARE);setButtonIcon(delete,Feather.TRASH_2);setButtonIcon(left,Feather.ALIGN_LEFT);setButtonIcon(center,Feather.ALIGN_CENTER);setButtonIcon(right,Feather.ALIGN_RIGHT);setButtonIcon(top,Feather.ALIGN_LEFT).setRotate(90);setButtonIcon(middle,Feather.ALIGN_CENTER).setRotate(90);setButtonIcon(bottom,Feather.ALIGN_RIGHT).setRotate(90);setButtonIcon(toFront,Feather.CHEVRONS_UP);setButtonIcon(forward,Feather.CHEVRON_UP);setButtonIcon(backward,Feather.CHEVRON_DOWN);setButtonIcon(toBack,Feather.CHEVRONS_DOWN);return new ToolBar(open,saveAs,new Separator(),undoButton,redoButton,new Separator(),cut,copy,paste,duplicate,delete,new Separator(),left,center,right,top,middle,bottom,new Separator(),toFront,forward,backward,toBack);}

    /**
     * Each add button inserts an element with default bounds on top of the others; items stretch
     * to the palette width, and the hints wrap below a separator.
     */
    private VBox createToolbox(){Label title=new Label(t("designer.elements"));title.getStyleClass().add("panel-title");Button text=button(t("designer.addText"),this::addText),barcode=button(t("designer.addBarcode"),()->addBarcode(Symbology.CODE_128)),qr=button(t("designer.addQr"),()->addBarcode(Symbology.QR_CODE)),rectangle=button(t("designer.addRectangle"),this::addRectangle),image=button(t("designer.addImage"),this::addImage);setButtonIcon(text,Feather.TYPE);setButtonIcon(barcode,FontAwesomeSolid.BARCODE);setButtonIcon(qr,FontAwesomeSolid.QRCODE);setButtonIcon(rectangle,Feather.SQUARE);setButtonIcon(image,Feather.IMAGE);for(Button item:List.of(text,barcode,qr,rectangle,image))item.setMaxWidth(Double.MAX_VALUE);VBox box=new VBox(8,title,text,barcode,qr,rectangle,image,new Separator(),hint(t("designer.hintMultiSelect")),hint(t("designer.hintArrows")),hint(t("designer.hintShiftArrows")));box.getStyleClass().add("designer-toolbox");box.setPrefWidth(190);return box;}

    /**
     * Rows 0 to 4 hold the frame fields; row 5 holds the content caption and field built below.
     * Pressing Enter in any text field applies the whole panel, like the Apply button.
     */
    private VBox createPropertiesPanel(){Label title=new Label(t("designer.properties"));title.getStyleClass().add("panel-title");GridPane grid=new GridPane();grid.setHgap(8);grid.setVgap(8);addPropertyRow(grid,0,t("designer.x"),xField);addPropertyRow(grid,1,t("designer.y"),yField);addPropertyRow(grid,2,t("designer.width"),widthField);addPropertyRow(grid,3,t("designer.height"),heightField);addPropertyRow(grid,4,t("designer.rotation"),rotationField);
        // The browse button fills the content field with the URI of a chosen image file.
        HBox contentRow=new HBox(6,contentField,browseImageButton);HBox.setHgrow(contentField,Priority.ALWAYS);browseImageButton.setOnAction(event->browseImage());browseImageButton.setMinWidth(Region.USE_PREF_SIZE);
        // The font combo is editable so any family name can be typed. The combo boxes, color
        // picker and toggles have no action of their own; their values take effect only through
        // Apply or Enter in a text field.
        contentField.setTooltip(new Tooltip(t("designer.contentHint")));grid.add(contentLabel,0,5);grid.add(contentRow,1,5);GridPane.setHgrow(contentRow,Priority.ALWAYS);addPropertyRow(grid,6,t("designer.imageFit"),imageFitField);Label textTitle=new Label(t("designer.textFormat"));textTitle.getStyleClass().add("panel-title");GridPane textGrid=new GridPane();textGrid.setHgap(8);textGrid.setVgap(8);fontFamilyField.setEditable(true);addPropertyRow(textGrid,0,t("designer.font"),fontFamilyField);addPropertyRow(textGrid,1,t("designer.fontSize"),fontSizeField);addPropertyRow(textGrid,2,t("designer.color"),colorField);alignLeftToggle.setToggleGroup(textAlignGroup);alignCenterToggle.setToggleGroup(textAlignGroup);alignRightToggle.setToggleGroup(textAlignGroup);HBox style=new HBox(6,boldToggle,italicToggle),alignment=new HBox(6,alignLeftToggle,alignCenterToggle,alignRightToggle),state=new HBox(12,visible,locked);Button apply=button(t("designer.apply"),this::applyProperties);apply.getStyleClass().add("primary-button");apply.setMaxWidth(Double.MAX_VALUE);propertiesPanel.getChildren().setAll(title,selectionTitle,grid,textTitle,textGrid,style,alignment,state,apply);propertiesPanel.getStyleClass().add("designer-properties");propertiesPanel.setPrefWidth(300);for(TextField field:List.of(xField,yField,widthField,heightField,rotationField,contentField,fontSizeField))field.setOnAction(event->applyProperties());return propertiesPanel;}

    /**
     * Snap starts on and zoom starts at 1, within 0.5 to 2.5. The listeners reach the current
     * canvas when they fire, and setTemplate hands both values to each new canvas.
     */
    private HBox createStatusBar(){snap.setText(t("designer.snap"));snap.setSelected(true);snap.selectedProperty().addListener((p,oldValue,newValue)->canvas.setSnapEnabled(newValue));zoom.setPrefWidth(180);zoom.valueProperty().addListener((p,oldValue,newValue)->canvas.setZoom(newValue.doubleValue()));HBox bar=new HBox(12,status,new Separator(),showElements,showProperties,new Separator(),snap,new Label(t("designer.zoom")),zoom);bar.setAlignment(Pos.CENTER_LEFT);bar.setPadding(new Insets(8,12,8,12));HBox.setHgrow(status,Priority.ALWAYS);return bar;}

    /**
     * Defaults in millimetres: a 30 by 7 text box at (5,5), 11 point Arial, centred, not bold or
     * italic.
     */
    private void addText(){session.addElement(new TextElement(ElementFrame.create(t("element.text"),new RectMm(5,5,30,7),nextZ()),t("element.newText"),"Arial",11,"#111827",false,false,TextAlignment.CENTER));}
    /**
     * QR codes get a square 22 by 22 box and the qr_value placeholder; other symbologies get a 50
     * by 17 box and the barcode placeholder. The last argument is true for every symbology except
     * QR.
     */
    private void addBarcode(Symbology symbology){String value=symbology==Symbology.QR_CODE?"{{qr_value}}":"{{barcode}}";RectMm bounds=symbology==Symbology.QR_CODE?new RectMm(5,5,22,22):new RectMm(5,12,50,17);session.addElement(new BarcodeElement(ElementFrame.create(t(symbology==Symbology.QR_CODE?"element.qr":"element.barcode"),bounds,nextZ()),value,symbology,.25,2.5,symbology!=Symbology.QR_CODE));}
    /**
     * A rounded rectangle 40 by 20 at (4,4), with the given stroke colour and a transparent fill
     * value.
     */
    private void addRectangle(){session.addElement(new ShapeElement(ElementFrame.create(t("element.rectangle"),new RectMm(4,4,40,20),nextZ()),ShapeType.ROUNDED_RECTANGLE,"#64748B","transparent",.3));}
    /**
     * The image source is stored as the chosen file's URI string; cancelling the chooser adds
     * nothing.
     */
    private void addImage(){File file=chooseImageFile();if(file==null)return;session.addElement(new ImageElement(ElementFrame.create(t("element.image"),new RectMm(5,5,30,20),nextZ()),file.toURI().toString(),ImageFit.CONTAIN));}
    /**
     * Only fills the field; the element changes when the panel is applied.
     */
    private void browseImage(){File file=chooseImageFile();if(file!=null)contentField.setText(file.toURI().toString());}
    /**
     * Returns null when the chooser is cancelled; callers must check for it.
     */
    private File chooseImageFile(){FileChooser chooser=new FileChooser();chooser.setTitle(t("designer.imageTitle"));chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(t("designer.imageFilter"),"*.png","*.jpg","*.jpeg","*.gif","*.bmp"));return chooser.showOpenDialog(getScene()!=null?getScene().getWindow():null);}
    /**
     * One above the highest z-index in the template. Example: z-indexes 0 and 3 give 4; an empty
     * template gives -1 + 1 = 0.
     */
    private int nextZ(){return session.template().elements().stream().mapToInt(item->item.frame().zIndex()).max().orElse(-1)+1;}

    /**
     * All text fields are first enabled or disabled together, then the content field and image
     * controls are narrowed by element type. With no primary element every field is cleared and
     * the method returns early. Example: a shape as primary gets its frame values, an empty
     * disabled content field and disabled text and image controls. Text style controls are filled
     * only for text elements, so they keep their last values, disabled, for other types.
     */
    private void refreshProperties(){refreshingProperties=true;try{LabelElement element=session.find(session.primarySelection());boolean disabled=element==null;propertiesPanel.lookupAll(".text-field").forEach(node->node.setDisable(disabled));locked.setDisable(disabled);visible.setDisable(disabled);if(element==null){selectionTitle.setText(t("designer.noSelection"));contentLabel.setText(contentCaption(null));for(TextField field:List.of(xField,yField,widthField,heightField,rotationField,contentField,fontSizeField))field.clear();setTextControlsDisabled(true);browseImageButton.setDisable(true);imageFitField.setDisable(true);return;}selectionTitle.setText(element.frame().name());contentLabel.setText(contentCaption(element));RectMm b=element.frame().bounds();xField.setText(format(b.x()));yField.setText(format(b.y()));widthField.setText(format(b.width()));heightField.setText(format(b.height()));rotationField.setText(format(element.frame().rotationDegrees()));contentField.setText(switch(element){case TextElement text->text.textTemplate();case BarcodeElement barcode->barcode.dataTemplate();case ImageElement image->image.source();default->"";});boolean isImage=element instanceof ImageElement;contentField.setDisable(!(element instanceof TextElement)&&!(element instanceof BarcodeElement)&&!isImage);browseImageButton.setDisable(!isImage);imageFitField.setDisable(!isImage);if(element instanceof ImageElement image)imageFitField.setValue(image.fit());locked.setSelected(element.frame().locked());visible.setSelected(element.frame().visible());boolean isText=element instanceof TextElement;setTextControlsDisabled(!isText);if(element instanceof TextElement text){fontFamilyField.setValue(text.fontFamily());fontSizeField.setText(format(text.fontSizePoints()));colorField.setValue(ElementViewFactory.parseColor(text.color()));boldToggle.setSelected(text.bold());italicToggle.setSelected(text.italic());textAlignGroup.selectToggle(switch(text.alignment()){case LEFT->alignLeftToggle;case CENTER->alignCenterToggle;case RIGHT->alignRightToggle;});}}finally{refreshingProperties=false;}}

    /**
     * case null maps a missing selection to the generic caption, so a null element is safe here.
     */
    String contentCaption(LabelElement element){return t(switch(element){case TextElement text->"designer.content.text";case BarcodeElement barcode->"designer.content.barcode";case ImageElement image->"designer.content.image";case null,default->"designer.content";});}

    private void setTextControlsDisabled(boolean disabled){fontFamilyField.setDisable(disabled);fontSizeField.setDisable(disabled);colorField.setDisable(disabled);boldToggle.setDisable(disabled);italicToggle.setDisable(disabled);alignLeftToggle.setDisable(disabled);alignCenterToggle.setDisable(disabled);alignRightToggle.setDisable(disabled);}
    /**
     * Every value is read and parsed before the first session call, since each session change
     * notifies the listener, which rewrites the fields through refreshProperties. A number that
     * fails to parse therefore changes nothing. The font size is parsed only for text elements. A
     * runtime error from a later session call leaves the earlier calls applied and shows its
     * message. With no alignment toggle selected, left is used.
     */
    private void applyProperties(){if(refreshingProperties)return;LabelElement element=session.find(session.primarySelection());if(element==null)return;try{var id=element.frame().id();var bounds=new RectMm(parse(xField),parse(yField),parse(widthField),parse(heightField));double rotation=parse(rotationField);String content=contentField.getText(),fontFamily=fontFamilyField.getValue(),color=toHex(colorField.getValue());double fontSize=element instanceof TextElement?parse(fontSizeField):0;boolean isText=element instanceof TextElement,bold=boldToggle.isSelected(),italic=italicToggle.isSelected(),isLocked=locked.isSelected(),isVisible=visible.isSelected();ImageFit fit=imageFitField.getValue()!=null?imageFitField.getValue():ImageFit.CONTAIN;TextAlignment alignment=alignCenterToggle.isSelected()?TextAlignment.CENTER:alignRightToggle.isSelected()?TextAlignment.RIGHT:TextAlignment.LEFT;session.setBounds(id,bounds);session.setRotation(id,rotation);if(isText||element instanceof BarcodeElement)session.setContent(id,content);if(element instanceof ImageElement)session.setImage(id,content,fit);if(isText)session.setTextStyle(id,fontFamily,fontSize,color,bold,italic,alignment);session.setLockedVisible(id,isLocked,isVisible);status.setText(t("designer.applied"));}catch(NumberFormatException exception){status.setText(t("designer.notANumber"));}catch(RuntimeException exception){status.setText(t("designer.invalidValue",exception.getMessage()));}}
    /**
     * The undo and redo labels name the pending action through its "edit." text key; the plain
     * labels are used when nothing can be undone or redone.
     */
    private void updateHistoryButtons(){undoButton.setDisable(!session.canUndo());redoButton.setDisable(!session.canRedo());undoButton.setText(session.canUndo()?t("designer.undoAction",t("edit."+session.undoAction().name())):t("designer.undo"));redoButton.setText(session.canRedo()?t("designer.redoAction",t("edit."+session.redoAction().name())):t("designer.redo"));}
    /**
     * Looks up a localized text and fills in its arguments.
     */
    private String t(String key,Object... arguments){return texts.get(key,arguments);}
    /**
     * Wraps a Runnable as the button's action handler.
     */
    private static Button button(String text,Runnable action){Button b=new Button(text);b.setOnAction(e->action.run());return b;}
    /**
     * The icon is kept left to right so it is not mirrored in a right-to-left pane. Tooltip and
     * accessible text are bound to the button text, so relabelled buttons such as undo and redo
     * update both. Returns the icon so callers can rotate it.
     */
    private static FontIcon setButtonIcon(Button button,Ikon icon){FontIcon graphic=new FontIcon(icon);graphic.setIconSize(18);graphic.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);button.setGraphic(graphic);button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);button.setMinSize(36,34);button.setPrefSize(36,34);Tooltip tooltip=new Tooltip();tooltip.textProperty().bind(button.textProperty());button.setTooltip(tooltip);button.accessibleTextProperty().bind(button.textProperty());return graphic;}
    /**
     * numberField sizes a field to 7 columns; caption keeps a label from shrinking below its text;
     * hint wraps long text.
     */
    private static TextField numberField(){TextField field=new TextField();field.setPrefColumnCount(7);return field;}private static Label caption(String text){Label label=new Label(text);label.setMinWidth(Region.USE_PREF_SIZE);return label;}private static Label hint(String text){Label label=new Label(text);label.setWrapText(true);return label;}
    /**
     * Caption in column 0, control in column 1, stretched to fill the row.
     */
    private static void addPropertyRow(GridPane grid,int row,String label,Control field){grid.add(caption(label),0,row);grid.add(field,1,row);field.setMaxWidth(Double.MAX_VALUE);GridPane.setHgrow(field,Priority.ALWAYS);}
    /**
     * parse trims spaces and throws NumberFormatException on bad text. format always uses two
     * decimals and a dot, whatever the default locale, so its output parses back: 12.5 becomes
     * "12.50".
     */
    private static double parse(TextField field){return Double.parseDouble(field.getText().trim());}private static String format(double value){return String.format(Locale.ROOT,"%.2f",value);}
    /**
     * Each channel is scaled to 0 to 255 and rounded: red 1.0, green 0.5, blue 0 gives #FF8000.
     */
    private static String toHex(Color color){return String.format("#%02X%02X%02X",(int)Math.round(color.getRed()*255),(int)Math.round(color.getGreen()*255),(int)Math.round(color.getBlue()*255));}
    /**
     * A missing stylesheet is skipped.
     */
    private void loadStylesheet(){URL css=LabelDesignerPane.class.getResource("label-designer-pane.css");if(css!=null)getStylesheets().add(css.toExternalForm());}
    /**
     * An A4 sheet template with no elements, named from the template.new text.
     */
    private static LabelTemplate defaultTemplate(UiTexts texts){SheetLayout layout=new SheetLayout(3,7,new DimensionsMm(63.5,38.1),2.5,0);return LabelTemplate.create(texts.get("template.new"),PageDefinition.a4Sheet(layout,new InsetsMm(15.15,7.25,15.15,7.25)),List.of());}
}
