package unnamed;

import java.awt.Component;

/** Wraps a component with a required marker beside it and an error
 * label shown below it while there is error text.
 * */
public class LabeledComponent<T extends Component>
{
  private final T component;

  private String text = "";

  private WrappingLabel label = new WrappingLabel("").setWrapWords(true);
  private RequiredLabel requiredLabel = new RequiredLabel();



  /**
   * Written by the caller's thread and read inside the task that runs on the event dispatch
   * thread.
   */
  private volatile boolean visible = true;

  /** Component can be anything Swing, it's added as is.
   * */
  public LabeledComponent(T component)
  {
    this.component=  component;
    label.setForeground(Colors.red);
    label.setVisible(false);
    requiredLabel.setRequired(true);
  }

  public T getComponent()
  {
    return component;
  }

  public LabeledComponent<T> setRequired(boolean required)
  {
    requiredLabel.setRequired(required);
    return this;
  }

  public LabeledComponent<T> setText(String text)
  {
    if(text==null)
      return setText("");
    // An unchanged text skips the refresh on the event dispatch thread.
    if(text.equals(this.text))//skip sets
      return this;
    this.text = text;
    refresh();
    return this;
  }

  public LabeledComponent<T> clearText()
  {
    return setText(null);
  }

  public boolean hasText()
  {
    return !text.isBlank();
  }

  public boolean isRequired()
  {
    return requiredLabel.isRequired();
  }


  void layoutInto(PageLayout.ComponentSink sink)
  {
    sink.add(component, requiredLabel, null);
    sink.add(label);
  }

  public void setVisible(boolean visible)
  {
    this.visible=visible;
    refresh();
  }


  private void refresh()
  {

    // The fields are read when the task runs, so the latest text and visibility win.
    SwingUtil.runOnEdt(()->{
      component.setVisible(visible);
      requiredLabel.setVisible(visible && isRequired());
      label.setText(text);
      label.setVisible(visible && !text.isBlank());

      // relayout the error label and all of its parents
      Component c = label;
      // Every ancestor is revalidated, so the containers adjust their layout when the error label
      // appears, disappears or changes height.
      while(c!=null)
      {
        c.revalidate();
        c.repaint();
        c = c.getParent();
      }
    });
  }
}
