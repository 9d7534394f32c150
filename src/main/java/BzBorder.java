import javax.swing.border.BevelBorder;

// A bevelled border; its outer bevel is raised (1) or lowered (2)
class BzBorder extends BevelBorder
{
	public BzBorder()
	{
		super(BevelBorder.RAISED);
	}
	public void setOuterBevelType(int type)
	{
		bevelType = (type == 2) ? BevelBorder.LOWERED : BevelBorder.RAISED;
	}
}
